/*
 * Shows one icon per device in a floor's device list. The drawable is chosen by device type, and
 * for bulbs, fresh-air units, dehumidifiers and speakers also by whether the "switch" property
 * equals "1". Zigbee sensors show an alarm icon only while the application's alarm manager reports
 * an unhandled alarm for them, and are hidden otherwise. setData swaps in a new list and redraws
 * every row, so callers push fresh device state through it.
 */
package com.rentatro.smarthome.floorlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig

class DeviceIconAdapter(context: Context) :
    RecyclerView.Adapter<DeviceIconAdapter.ViewHolder>() {
    val mContext = context
    /**
     * Starts empty, so the list shows no rows until setData is called.
     */
    var mDeviceList: List<Device> = ArrayList<Device>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_floor_device_icon, null)
        )
    }

    override fun getItemCount(): Int {
        return mDeviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = mDeviceList.get(position)
        val deviceType = device.type
        // Null when the device has no properties or no "switch" entry; null never equals "1", so
        // such devices get the off-state icon.
        var status = device.properties?.get("switch")?.value
        // Reset to VISIBLE on every bind, so a recycled holder that was hidden for a sensor is
        // shown again when rebound to another device.
        var visible: Int = View.VISIBLE
        if (deviceType == DeviceConfig.Device_Type.BULB.value) {//灯
            if (status == "1") {
                holder.floorDeviceIcon.setImageResource(R.drawable.floor_list_light_connected)
            } else {
                holder.floorDeviceIcon.setImageResource(R.drawable.floor_list_light_unconnect)
            }
        } else if (deviceType == DeviceConfig.Device_Type.FRESH_AIR.value) {//新风
            if (status == "1") {
                holder.floorDeviceIcon.setImageResource(R.drawable.floor_list_fresh_air_connected)
            } else {
                holder.floorDeviceIcon.setImageResource(R.drawable.floor_list_fresh_air_unconnect)
            }
        } else if (deviceType == DeviceConfig.Device_Type.CURTAIN.value) {//窗帘
            holder.floorDeviceIcon.setImageResource(R.drawable.floor_list_curtain)
        }  else if (deviceType == DeviceConfig.Device_Type.ZIGBEE_SENSOR.value) {//传感器
            // Looked up by the device's _id; the icon reflects alarm state at bind time and
            // changes only when the row is rebound.
            if (MyApplication.alarmManager.checkLastUnhandledAlarm(device._id)){
                holder.floorDeviceIcon.setImageResource(R.drawable.device_type_alarm)
            } else {
                visible = View.GONE
            }
        } else if (deviceType == DeviceConfig.Device_Type.DEHUMIDIFIER.value) {//除湿机
            if (status == "1") {
                holder.floorDeviceIcon.setImageResource(R.drawable.floor_list_dehu_connected)
            } else {
                holder.floorDeviceIcon.setImageResource(R.drawable.floor_list_dehu_unconnect)
            }
        } else if (deviceType == DeviceConfig.Device_Type.SPEAKER.value) {//扬声器
            if (status == "1") {
                holder.floorDeviceIcon.setImageResource(R.drawable.floor_list_speaker_connected)
            } else {
                holder.floorDeviceIcon.setImageResource(R.drawable.floor_list_speaker_unconnect)
            }
        }

        // Applied after the whole branch chain, so only the sensor branch can hide the icon.
        holder.floorDeviceIcon.visibility = visible

    }

    fun setData(deviceList: List<Device>) {
        mDeviceList = deviceList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val floorDeviceIcon: ImageView = itemView.findViewById(R.id.iv_device_icon)
    }
}
