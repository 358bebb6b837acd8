package com.rentatro.smarthome.message.deviceAlarm

import android.annotation.SuppressLint
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.util.TimeUtil

class AlarmListAdapter(
    val layoutResId: Int,
    val sectionHeadResId: Int,
    val content: MutableList<DeviceAlarmSection>
) : BaseSectionQuickAdapter<DeviceAlarmSection, BaseViewHolder>(sectionHeadResId, layoutResId, content) {

    @SuppressLint("SetTextI18n")
    override fun convert(holder: BaseViewHolder, item: DeviceAlarmSection) {
        val alarm = (item.obj as Alarm)
        val device = MyApplication.deviceManager.deviceMap[alarm.deviceId]
        holder.apply {
            val isHandled = if (alarm.status != 0) {
                "（报警已解除）"
            } else {
                ""
            }
            setText(
                R.id.tvAlarmContent,
                "${device?.name}${MyApplication.alarmManager.getAlarmDesc(alarm.propertyName)}${isHandled}"
            )
            if (alarm.reportedAt.isNotEmpty()) {
                setText(
                    R.id.tvDate,
                    TimeUtil.getUITimeFromStamp(TimeUtil.getTimestampFromUtcStr(alarm.reportedAt))
                )
            } else {
                setText(R.id.tvDate, "")
            }
            setText(
                R.id.tvLocation,
                "${device?.floorName} ${device?.roomName}"
            )
            setVisible(
                R.id.ivUnRead,
                alarm.unread
            )
        }
    }

    override fun convertHeader(helper: BaseViewHolder, item: DeviceAlarmSection) {
        helper.setText(R.id.tv_level, item.obj as String)
    }

}
