/*
 * Shows a text label per device, naming air conditioners and floor heating through string
 * resources. The label is coloured bright or dim blue depending on whether the "switch" property
 * equals "1". Rows come from the list given to setData, which replaces the whole list and redraws
 * it.
 */
package com.rentatro.smarthome.floorlist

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
    val mContext = context
    var mDeviceList: List<Device> = ArrayList<Device>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_floor_device, null)
        )
    }

    override fun getItemCount(): Int {
        return mDeviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = mDeviceList.get(position)
        val deviceType = device.type
        // Null when the properties or the "switch" key are missing, which falls through to the dim
        // colour below.
        val status = device.properties?.get("switch")?.value
        if (deviceType == DeviceConfig.Device_Type.AIR_COND.value) {//空调
            holder.floorDeviceLabel.text = mContext.getString(R.string.air_cond)
        } else if (deviceType == DeviceConfig.Device_Type.FLOOR_HEAT.value) {//地暖
            holder.floorDeviceLabel.text = mContext.getString(R.string.floor_heat)
        }

        // Colour depends only on switch state, not on type: for example, a floor heater with
        // switch "0" gets its name in blue_518997.
        if (status == "1") {
            holder.floorDeviceLabel.setTextColor(
                ContextCompat.getColor(
                    mContext as Context,
                    R.color.blue_3fd9ff
                )
            )
        } else {
            holder.floorDeviceLabel.setTextColor(
                ContextCompat.getColor(
                    mContext as Context,
                    R.color.blue_518997
                )
            )
        }

    }

    /**
     * Replaces the list reference without copying it, and rebinds every row through
     * notifyDataSetChanged.
     */
    fun setData(deviceList: List<Device>) {
        mDeviceList = deviceList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val floorDeviceLabel: TextView = itemView.findViewById(R.id.tv_device_label)
    }
}
