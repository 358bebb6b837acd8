/*
 * Lists the sensors of one room, resolving each device id in the application device map. Each row
 * shows the sensor's name and an offline, alarm, low-battery or normal status, with a time for the
 * two alarm states. The owning adapter passes the ids through setData, which replaces the list and
 * redraws every row. Device state is read only when a row binds, so a later change appears only
 * after another bind.
 */
package com.rentatro.smarthome.devicelist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.util.TimeUtil

class SensorStatusAdapter(val context: Context) : RecyclerView.Adapter<SensorStatusAdapter.ViewHolder>() {
    /**
     * Starts empty, so the count is 0 until setData supplies ids.
     */
    var mDeviceList: List<String> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating with a null parent means the layout params on the item's root in XML are not
        // applied.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_type_sensor_status, null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDeviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = MyApplication.deviceManager.deviceMap[mDeviceList[position]]
        // An id that is missing from the map leaves its row's views untouched.
        if (null != device) {
            holder.tvDeviceName.setText(device.name)
            // Any connection other than 1 is offline: the name and status are greyed, the status
            // reads offline and the time is hidden.
            if(device.connection!=1){
                holder.tvDeviceName.setTextColor(ContextCompat.getColor(context,R.color.gray_818181))
                holder.tvStatus.setTextColor(ContextCompat.getColor(context,R.color.gray_818181))
                holder.tvStatus.setText(context.getString(R.string.offline_2))
                holder.tvTime.visibility= View.GONE
            }else{
                holder.tvDeviceName.setTextColor(ContextCompat.getColor(context,R.color.white))
                // Falls back to the gas alarm when there is no water leak alarm
                var propertie= device.properties?.get("waterLeakAlarm")
                if(propertie==null){
                    propertie= device.properties?.get("gasAlarm")
                }
                val propertie2= device.properties?.get("batteryAlarm")
                // Precedence is alarm first, then low battery, then normal. The alarm branch is
                // taken whenever the value is not the string "0".
                if (propertie?.value != "0") {
                    holder.tvStatus.setText(context.getString(R.string.alarming))
                    holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.red_C36565))
                    holder.tvTime.visibility= View.VISIBLE
                    // The time shown is the current clock at the moment of binding, formatted by
                    // TimeUtil.
                    holder.tvTime.setText(TimeUtil.timeStamp2Date(System.currentTimeMillis()))
                } else if(propertie2?.value=="1"){
                    holder.tvStatus.setText(context.getString(R.string.low_battary))
                    holder.tvStatus.setTextColor(ContextCompat.getColor(context,R.color.red_C36565))
                    holder.tvTime.visibility= View.VISIBLE
                    holder.tvTime.setText(TimeUtil.timeStamp2Date(System.currentTimeMillis()))
                }else{
                    holder.tvStatus.setText(context.getString(R.string.unalarm_2))
                    holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.green_419A54))
                    holder.tvTime.visibility= View.GONE
                }

            }
        }

    }

    fun setData(deviceList: List<String>?) {
        // A null list is ignored and the previous ids are kept.
        if (deviceList == null) {
            return
        }
        // The list is stored by reference and not copied.
        mDeviceList = deviceList
        notifyDataSetChanged()
    }


    /**
     * Looks up the three text views once per holder, so binding does not search the view tree
     * again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
    }
}
