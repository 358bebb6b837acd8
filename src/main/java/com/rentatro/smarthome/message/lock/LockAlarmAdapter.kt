package com.rentatro.smarthome.message.lock

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.JsonParser
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.util.TimeUtil

class LockAlarmAdapter : BaseQuickAdapter<Alarm, BaseViewHolder>(R.layout.item_lock_alarm), LoadMoreModule {

    val parse = JsonParser()

    init {
        // Taps on tv_delete are reported through the adapter's child-click listener, not its
        // item-click listener.
        addChildClickViewIds(R.id.tv_delete)
    }

    override fun convert(holder: BaseViewHolder, item: Alarm) {
        // Only a non-empty reportedAt is parsed; an empty one clears the time text.
        if (item.reportedAt.isNotEmpty()) {
            val uiTime = TimeUtil.getUITimeFromStamp(
                TimeUtil.getTimestampFromUtcStr(item.reportedAt)
            )

            holder.setText(R.id.tv_time, uiTime)
        } else {
            holder.setText(R.id.tv_time, "")
        }
    }
}
