/*
 * Binds one handled alarm to its row. The device is looked up by deviceId in the device manager
 * and supplies the name and location. The alarm manager supplies the property's description. The
 * report time is converted from a UTC string into UI text.
 */
package com.rentatro.smarthome.message.deviceAlarm

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.util.TimeUtil

/**
 * Rows of the handled-alarm history. The state follows AlarmDetailActivity: status 1 is handled
 * by hand, status 2 cleared by itself, status 0 ignored when userId is among ignoredBy.
 */
class AlarmHistoryAdapter(private val userId: String) :
    BaseQuickAdapter<Alarm, BaseViewHolder>(R.layout.item_alarm_history2) {

    override fun convert(holder: BaseViewHolder, item: Alarm) {
        val device = MyApplication.deviceManager.deviceMap[item.deviceId]
        holder.apply {
            setText(
                R.id.tvAlarmContent,
                "${device?.name}${MyApplication.alarmManager.getAlarmDesc(item.propertyName)}"
            )
            setText(
                R.id.tvLocation,
                "${device?.floorName} ${device?.roomName}"
            )
            // An empty reportedAt shows a blank date instead of being parsed.
            if (item.reportedAt.isNotEmpty()) {
                setText(
                    R.id.tvDate,
                    TimeUtil.getUITimeFromStamp(TimeUtil.getTimestampFromUtcStr(item.reportedAt))
                )
            } else {
                setText(R.id.tvDate, "")
            }
            // The branches are checked in order. A status of 0 ignored only by other users, or any
            // other status, shows no state text.
            val state = when {
                item.status == 1 -> context.getString(R.string.manual_solved)
                item.status == 2 -> context.getString(R.string.auto_solved)
                item.status == 0 && item.ignoredBy.any { it.userId == userId } ->
                    context.getString(R.string.manual_ignore)
                else -> ""
            }
            setText(R.id.tvState, state)
        }
    }
}
