/*
 * Binds one row per Alarm. Each row shows the alarm's description, looked up through
 * MyApplication.alarmManager, and a nested list of its timestamps. Solved and ignore button taps
 * go to a single OnChildClickListener. Callers replace the whole list through setData. Each
 * ViewHolder creates its own AlarmDetailTimeAdapter once in init, and that adapter is refilled on
 * every bind.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.deviceAlarm.Alarm

class DeviceGroupAlarmAdapter(private val context: Context) :
    RecyclerView.Adapter<DeviceGroupAlarmAdapter.ViewHolder>() {
   public var mAlarmInfoList: List<Alarm> = mutableListOf()

    private var mOnChildClickListener: OnChildClickListener? = null

    /**
     * Both buttons report through this one callback, so implementers tell them apart by the
     * clicked view. They use position to index mAlarmInfoList.
     */
    interface OnChildClickListener {
        fun onChildClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_alarm_detail, null)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mAlarmInfoList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = mAlarmInfoList[position] ?: return

        // A null propertyName is looked up as an empty string.
        val content = MyApplication.alarmManager.getAlarmDesc(info.propertyName ?: "")
        holder.tvAlarmContent.text = context.getString(R.string.alarm_content, content)

        // Recycled holders still carry the previous alarm's timestamps, so a null or empty list
        // must clear the inner adapter explicitly.
        if (info.timestamps.isNullOrEmpty())
            (holder.rvTimeStamp.adapter as AlarmDetailTimeAdapter).setData(mutableListOf())
        info.timestamps?.let {
            if (it.size <= 0)
                return@let
            // Six or more timestamps get an extra -1 entry. It is added to a copy, so the Alarm's
            // own list keeps its entries.
            val data = if (it.size >= 6) {
                it.toMutableList().apply { add(-1) }
            } else it
            val adapter = holder.rvTimeStamp.adapter as AlarmDetailTimeAdapter
            adapter.setData(data)
        }
    }

    fun setData(alarmInfoList: List<Alarm>) {
        // The caller's list itself is kept, not a copy, and every row is redrawn.
        mAlarmInfoList = alarmInfoList
        notifyDataSetChanged()
    }

    fun setOnChildClickListener(onChildClickListener: OnChildClickListener) {
        mOnChildClickListener = onChildClickListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAlarmContent: TextView
        val rvTimeStamp: RecyclerView
        val btSolved: Button
        val btIgnore: Button

        init {
            tvAlarmContent = itemView.findViewById(R.id.tv_alarm_content)
            rvTimeStamp = itemView.findViewById(R.id.recyclerview_timestamp)

            val timeAdapter = AlarmDetailTimeAdapter(context)
            rvTimeStamp.layoutManager = LinearLayoutManager(context)
            rvTimeStamp.adapter = timeAdapter

            btSolved = itemView.findViewById(R.id.bt_solved)
            btIgnore = itemView.findViewById(R.id.bt_ignore)

            btSolved.setOnClickListener { view ->
                mOnChildClickListener?.onChildClick(view, adapterPosition)
            }

            btIgnore.setOnClickListener { view ->
                mOnChildClickListener?.onChildClick(view, adapterPosition)
            }
        }
    }
}
