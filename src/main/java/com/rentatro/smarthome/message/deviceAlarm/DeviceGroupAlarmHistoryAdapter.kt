/*
 * Binds alarm records to rows of item_alarm_detail_handled. Each row shows a status label, a
 * content line built from the alarm's property description, and a localized dismissal time.
 * setData replaces the whole list, and every row is redrawn.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.util.TimeUtil

class DeviceGroupAlarmHistoryAdapter(val context: Context) :
    RecyclerView.Adapter<DeviceGroupAlarmHistoryAdapter.ViewHolder>() {
    /**
     * Starts empty, so getItemCount returns 0 until setData is called.
     */
    var mAlarmInfoList: List<Alarm> = ArrayList()
    val mContext = context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflate =
            LayoutInflater.from(parent.context).inflate(R.layout.item_alarm_detail_handled, null)
        return ViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return mAlarmInfoList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val alarmInfo = mAlarmInfoList[position]
        if (alarmInfo != null) {
            // Status 1 maps to solved and 2 to unsolved, and any other value falls back to the
            // ignore label; for example, status 3 shows ignore.
            var status = mContext.getString(R.string.ignore)
            if (alarmInfo.status == 1) {
                status = mContext.getString(R.string.status_solved)
            } else if (alarmInfo.status == 2) {
                status = mContext.getString(R.string.un_solve)
            }
            holder.tvAlarmStatus.text = status
            // A null propertyName is passed to getAlarmDesc as an empty string, and the returned
            // description fills the alarm_content format.
            holder.tvAlarmContent.text = mContext.getString(
                R.string.alarm_content,
                MyApplication.alarmManager.getAlarmDesc(alarmInfo.propertyName ?: "")
            )
            // When dismissedAt is null or empty, tvHandleTime is cleared.
            if ((alarmInfo.dismissedAt?:"").isNotEmpty()) {
                holder.tvHandleTime.text = TimeUtil.getLocalDateTime((alarmInfo.dismissedAt?:""))
            } else {
                holder.tvHandleTime.text = ""
            }
        }

    }
    fun setData(alarmInfoList:List<Alarm>){
        // Keeps the caller's list reference; no copy is made here.
        this.mAlarmInfoList=alarmInfoList
        // Every row is rebound, because no per-item changes are computed.
        notifyDataSetChanged()
    }
    /**
     * Views are looked up once per holder, so each bind only sets text.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAlarmContent: TextView = view.findViewById(R.id.tv_alarm_content)
        val tvAlarmStatus: TextView = view.findViewById(R.id.tv_alarm_status)
        val tvHandleTime: TextView = view.findViewById(R.id.tv_handle_time)

    }
}
