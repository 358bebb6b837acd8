package com.rentatro.smarthome.message.deviceAlarm

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.util.TimeUtil

/**
 * The report times of one alarm in a DeviceGroupAlarmAdapter row. The -1 entry that row appends
 * to six or more times stands for further times and shows as an ellipsis.
 */
class AlarmDetailTimeAdapter(context: Context) :
    BaseQuickAdapter<Long, BaseViewHolder>(R.layout.item_alarm_detail_time) {

    override fun convert(holder: BaseViewHolder, item: Long) {
        holder.setText(R.id.tv_time, if (item == -1L) "…" else TimeUtil.timeStamp2Date(item))
    }

    fun setData(timestamps: List<Long>) {
        setList(timestamps)
    }
}
