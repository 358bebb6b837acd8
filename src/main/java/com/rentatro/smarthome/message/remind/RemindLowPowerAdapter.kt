/*
 * Lists low-power reminders in a RecyclerView, showing on each row a device label looked up in the
 * shared device manager's map and the reported time formatted by TimeUtil. setData swaps in a
 * whole new list and triggers a full rebind, and each row reads from whatever list is current when
 * it is bound.
 */
package com.rentatro.smarthome.message.remind

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.remind.Remind
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.util.TimeUtil

class RemindLowPowerAdapter(val mContext: Context) : RecyclerView.Adapter<RemindLowPowerAdapter.ViewHolder>() {

    /**
     * Replaced, not mutated, by setData; it starts empty, so the item count is zero until data
     * arrives.
     */
    var mRemindList: List<Remind> = mutableListOf<Remind>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_remind_low_power, null))

    override fun getItemCount(): Int = mRemindList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val remind = mRemindList[position]
        // Reminders whose deviceId is not in the device map get an empty device label.
        val device = MyApplication.deviceManager.deviceMap[remind.deviceId] as Device?
        if (device != null) {
            // Floor, room and device names are joined with no separator between them.
            val name = "${device.floorName}${device.roomName}${device.name}"
            holder.tvDevice.text = name
        } else {
            holder.tvDevice.text = ""
        }
        holder.tvTime.text = TimeUtil.getUITimeFromStamp(remind.reportedTimestamp)
    }

    fun setData(remindList: List<Remind>, type: String) {
        mRemindList = remindList
        // No diff is computed, so every visible row is rebound after each call.
        notifyDataSetChanged()
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDevice: TextView = itemView.findViewById(R.id.tv_device)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
    }


}
