/*
 * Shows one label per device in a list, holding its room temperature in Celsius in blue; setData
 * replaces the list and redraws every row. The label appears only for online devices with a
 * reading.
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

class DevicePropertyAdapter(val mContext: Context) :
    RecyclerView.Adapter<DevicePropertyAdapter.ViewHolder>() {

    /**
     * Starts empty, so no rows appear until setData is called.
     */
    var mDeviceList: List<Device> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_floor_device, null)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mDeviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mDevice = mDeviceList[position]
        //更新设备状态
        val connection = mDevice.connection
        val switch =mDevice.properties?.get("switch")?.value
        val roomTemp = mDevice.properties?.get("roomTemp")?.value

        // The label is hidden when the reading is missing, equals "-100", or connection is 0 or
        // any value other than 1; with connection 1 and a reading of "23" it shows "23°C".
        if ( roomTemp == null || roomTemp == "-100" || connection == 0) {
            holder.floorDeviceLabel.visibility = View.GONE
        }else if( connection == 1 ) {
            val temp = "${roomTemp}\u00b0C"
            holder.floorDeviceLabel.text = temp
            holder.floorDeviceLabel.visibility = View.VISIBLE
        }else{
            holder.floorDeviceLabel.visibility = View.GONE
        }

        holder.floorDeviceLabel.setTextColor(ContextCompat.getColor(mContext, R.color.blue_5FBFF6))


    }

    fun setData(deviceList: List<Device>) {
        mDeviceList = deviceList
        // Every row is rebound because no per-item diff is computed.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val floorDeviceLabel: TextView = itemView.findViewById(R.id.tv_device_label)
    }
}
