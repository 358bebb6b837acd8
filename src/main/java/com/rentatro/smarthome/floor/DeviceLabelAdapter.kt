/*
 * Lists devices as text labels, one per device. Air conditioners and floor heating get their names
 * from string resources, and the text color reflects the switch property. setData replaces the
 * list and redraws all rows, and onBindViewHolder reads the device at the same position.
 */
package com.rentatro.smarthome.floor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig

class DeviceLabelAdapter(context: Context) :
    RecyclerView.Adapter<DeviceLabelAdapter.ViewHolder>() {

    val mContext: Context = context
    var mDeviceList: List<Device> = arrayListOf()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val floorDeviceLabel: TextView = itemView.findViewById(R.id.tv_device_label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_floor_device, null)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mDeviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = mDeviceList[position]
        val deviceType = device.type
        //开关打开关闭
        var properties = device.properties
        val power = properties?.get("switch")?.value
        // Only these two types get a label text.
        when {
            deviceType == DeviceConfig.Device_Type.AIR_COND.value -> {
                holder.floorDeviceLabel.text = mContext.getString(R.string.air_cond)
            }

            deviceType == DeviceConfig.Device_Type.FLOOR_HEAT.value -> {
                holder.floorDeviceLabel.text = mContext.getString(R.string.floor_heat)
            }
        }
        // The color is set in both branches, so a recycled row never keeps the previous device's
        // color. "1" means on; anything else, including a missing switch, shows gray.
        if (power == "1") {
            holder.floorDeviceLabel.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.black_353542
                )
            )
        } else {
            holder.floorDeviceLabel.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999999))
        }
    }

    /**
     * The given list is stored as the same reference, and every row is redrawn.
     */
    fun setData(deviceList: List<Device>) {
        this.mDeviceList = deviceList
        notifyDataSetChanged()
    }
}
