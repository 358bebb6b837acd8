/*
 * Shows each device's room temperature as a label such as "23°C", coloured by the device's
 * "switch" state as in the label adapter. The label is hidden when no usable reading exists. It
 * uses the same item layout and label view as DeviceLabelAdapter, and setData replaces the list
 * and redraws all rows.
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

class DevicePropertyAdapter(context: Context) :
    RecyclerView.Adapter<DevicePropertyAdapter.ViewHolder>() {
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

        val connection = device.connection
        val status = device.properties?.get("switch")?.value
        // Raw string value, shown as-is without parsing or rounding.
        val temp = device.properties?.get("roomTemp")?.value
        // "-100" marks an invalid room temperature reading
        if (temp != null && temp != "-100" && connection==1) {
            // Reached only when the reading is present, is not "-100" and connection is 1; for
            // example, temp "22" with connection 0 goes to the hidden branch.
            holder.floorDeviceLabel.text = "${temp}°C"
            holder.floorDeviceLabel.visibility = View.VISIBLE
        } else {
            holder.floorDeviceLabel.visibility = View.GONE
        }

        // Colour is set even when the label is hidden, so each bind fully overwrites a recycled
        // holder's colour.
        if (status == "1") {
            holder.floorDeviceLabel.setTextColor(ContextCompat.getColor(mContext as Context, R.color.blue_3fd9ff))
        } else {
            holder.floorDeviceLabel.setTextColor(ContextCompat.getColor(mContext as Context, R.color.blue_518997))
        }
    }

    fun setData(deviceList: List<Device>) {
        mDeviceList = deviceList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val floorDeviceLabel: TextView = itemView.findViewById(R.id.tv_device_label)
    }
}
