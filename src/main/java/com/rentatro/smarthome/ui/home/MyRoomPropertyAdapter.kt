package com.rentatro.smarthome.ui.home

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.constantsys.Property

class MyRoomPropertyAdapter(propertyList: MutableList<Property>) :
    BaseQuickAdapter<Property,BaseViewHolder>(R.layout.item_my_room_property, propertyList){
    override fun convert(holder: BaseViewHolder, item: Property) {
       // With no name mapped for the ability, the name text is cleared.
       MyApplication.constantModeManager.propertyNames[item.ability]?.let {
           holder.setText(R.id.tv_property_name,context.getString(it))
       } ?: holder.setText(R.id.tv_property_name, "")
        // Stays "no data" unless the device is known and its connection is 1.
        var propertyValue = context.getString(R.string.room_property_no_data)
        val device = MyApplication.deviceManager.deviceMap[item.deviceId]
        if (device != null) {
            if (device.connection == 1) {
                // propertyUnits must hold an entry for every ability shown by a connected device,
                // or the !! throws. A missing value keeps the no-data text.
                device.properties?.get(item.property)?.value?.let {
                    propertyValue = "$it${context.getString(
                        MyApplication.constantModeManager.propertyUnits[item.ability]!!
                    )}"
                }
            }
        }
        holder.setText(R.id.tv_property_value, propertyValue)
    }
}
