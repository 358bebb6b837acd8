/*
 * Renders floor headers and one row per speaker. Each row is labelled with its room and switches
 * between an offline label and play controls based on the device's connection. The play state
 * comes from the device's play property. Taps on the play button reach the host through the child
 * click listener, and this adapter changes no device state itself.
 */
package com.rentatro.smarthome.devicelist

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.devicelist.FloorDevice

class SpeakerAdapter(val type: String, val layoutResId: Int, val sectionHeadResId: Int, val content: MutableList<FloorDevice>) :
    BaseSectionQuickAdapter<FloorDevice, BaseViewHolder>(sectionHeadResId, layoutResId, content) {
    init {
        // Registers the play button so that its taps go to the child click listener.
        addChildClickViewIds(R.id.iv_play_button)
    }
    override fun convertHeader(helper: BaseViewHolder, item: FloorDevice) {
        helper?.setText(R.id.tv_floor_name, item?.header);
    }

    override fun convert(helper: BaseViewHolder, item: FloorDevice) {
        // Falls back to an empty string, so setText always receives a non-null room.
        val room = item?.t?.room ?: ""
        val device = MyApplication.deviceManager.deviceMap[item?.t?.deviceId]
        if (device != null) {
            // The device-name view shows the room name, not the device's own name.
            helper.setText(R.id.tv_device_name, room)
            // When the connection is anything but 1, both play views are hidden with GONE and the
            // status label is shown.
            if (device.connection != 1) {
                helper.getView<ImageView>(R.id.iv_play_status).visibility = View.GONE
                helper.getView<ImageButton>(R.id.iv_play_button).visibility = View.GONE
                helper.getView<TextView>(R.id.tv_device_status).visibility = View.VISIBLE
            } else {
                helper.getView<ImageView>(R.id.iv_play_status).visibility = View.VISIBLE
                helper.getView<ImageButton>(R.id.iv_play_button).visibility = View.VISIBLE
                helper.getView<TextView>(R.id.tv_device_status).visibility = View.GONE
                val property = device.properties?.get("play")
                // When there is no play property, the button image and the indicator are left as
                // set above.
                if(property!=null){
                    // A value of "1" shows the on icon and the indicator. setVisible switches
                    // between visible and invisible, so when not playing the indicator keeps its
                    // space.
                    if(property.value=="1"){
                        helper.setImageResource(R.id.iv_play_button,R.drawable.device_list_speaker_play_on)
                        helper.setVisible(R.id.iv_play_status,true)
                    }else{
                        helper.setImageResource(R.id.iv_play_button,R.drawable.device_list_speaker_play_off)
                        helper.setVisible(R.id.iv_play_status,false)
                    }
                }
            }
        }
    }
}
