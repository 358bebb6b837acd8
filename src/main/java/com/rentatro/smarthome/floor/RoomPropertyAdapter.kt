/*
 * Binds each Property to a room row, showing its localized name, the live value of its device with
 * a unit, and a background colour picked by ability. Names, units and devices are all read from
 * shared managers on MyApplication, so the adapter keeps no state of its own.
 */
package com.rentatro.smarthome.floor

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.constantsys.Property

class RoomPropertyAdapter : BaseQuickAdapter<Property, BaseViewHolder>(R.layout.item_room_property) {
    override fun convert(holder: BaseViewHolder, item: Property) {
        // The name label is set when the ability has a name entry; otherwise it is cleared.
        MyApplication.constantModeManager.propertyNames[item.ability]?.let { holder.setText(R.id.tv_property_name, context.getString(it)) }
            ?: holder.setText(R.id.tv_property_name, "")
        val device = MyApplication.deviceManager.deviceMap[item.deviceId]
        var content = context.getString(R.string.room_property_no_data)
        // A value is shown only when the device is in deviceMap and its connection equals 1. In
        // every other case the no-data string stays.
        if (device != null && device.connection == 1) {
            // The value's toString is joined to the unit string looked up by the same ability key.
            device.properties?.get(item.property)?.value?.let { content = it.toString() + context.getString(MyApplication.constantModeManager.propertyUnits[item.ability]!!) }
        }
        holder.setText(R.id.tv_property_value, content)
        // Abilities other than these three get no background call here.
        when(item.ability) {
            "humidity" -> holder.setBackgroundResource(R.id.ll_container, R.drawable.bg_corner_5_3678f7)
            "temperature" -> holder.setBackgroundResource(R.id.ll_container, R.drawable.bg_corner_5_d8)
            "co2" -> holder.setBackgroundResource(R.id.ll_container, R.drawable.bg_corner_5_ffb231)
        }
    }
}
