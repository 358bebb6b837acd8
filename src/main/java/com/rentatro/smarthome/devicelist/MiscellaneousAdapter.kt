/*
 * Renders a sectioned list of floor headers and device rows. Each row's device is looked up in the
 * application-wide device map by id at bind time, so a rebind shows the map's current state. Taps
 * on the power view are handed to the host through the child click listener.
 */
package com.rentatro.smarthome.devicelist

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.devicelist.FloorDevice

class MiscellaneousAdapter(val type: String, val layoutResId: Int, val sectionHeadResId: Int, val content: MutableList<FloorDevice>) :
    BaseSectionQuickAdapter<FloorDevice, BaseViewHolder>(sectionHeadResId, layoutResId, content) {
    init {
        // Taps on the power view go to the adapter's child click listener instead of counting as a
        // row click.
        addChildClickViewIds(R.id.tv_device_power)
    }
    override fun convertHeader(helper: BaseViewHolder, item: FloorDevice) {
        helper?.setText(R.id.tv_floor_name, item?.header);
    }

    override fun convert(helper: BaseViewHolder, item: FloorDevice) {
        val room = item?.t?.room
        // A device id that is not in the map skips every view update below for this row.
        val roomDevice = MyApplication.deviceManager.deviceMap[item?.t?.deviceId]
        if (roomDevice != null) {
            helper.setText(R.id.tv_room_name, roomDevice.name)
            // Any connection value other than 1 counts as offline: the name is wrapped in the
            // offline_temp format string and greyed, and a connected device gets the plain name in
            // white.
            if(roomDevice.connection!=1){
                helper.setText(R.id.tv_room_name, context.getString(R.string.offline_temp,roomDevice.name))
                helper.setTextColor(R.id.tv_room_name,ContextCompat.getColor(context,R.color.gray_818181))
            }else{
                helper.setTextColor(R.id.tv_room_name,ContextCompat.getColor(context,R.color.white))
            }
            // The power view is shown only when the switch property's value is the string "1". Any
            // other value, or a missing property, hides it with GONE.
            if(roomDevice.properties?.get("switch")?.value=="1"){
                helper.getView<TextView>(R.id.tv_device_power).visibility=View.VISIBLE
            }else{
                helper.getView<TextView>(R.id.tv_device_power).visibility=View.GONE
            }
        }
    }
}
