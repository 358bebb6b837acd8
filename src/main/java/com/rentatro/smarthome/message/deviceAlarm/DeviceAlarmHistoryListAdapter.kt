/*
 * Binds rows of the alarm history list. Headers show the floor name. Each item row shows the
 * device name and the total and handled alarm counts from alarmManager.deviceAlarmDetails for the
 * alarm's device. It also shows the time the alarm was dismissed.
 */
package com.rentatro.smarthome.message.deviceAlarm

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.util.TimeUtil

class DeviceAlarmHistoryListAdapter(val layoutResId: Int, val sectionHeadResId: Int, val content: MutableList<DeviceAlarm>) : BaseSectionQuickAdapter<DeviceAlarm, BaseViewHolder>(sectionHeadResId,layoutResId,content) {
    override fun convertHeader(helper: BaseViewHolder, item: DeviceAlarm) {
        helper?.setText(R.id.tv_floor_name,item?.header)
    }

    override fun convert(helper: BaseViewHolder, item: DeviceAlarm) {
        val alarm = item?.t
        val device = MyApplication.deviceManager.deviceMap[alarm?.deviceId]
        helper.setText(R.id.tv_device_name,device?.name)
        val deviceAlarm = MyApplication.alarmManager.deviceAlarmDetails[alarm?.deviceId]
        // A device with no entry in deviceAlarmDetails shows 0 for both counts.
        var totalNum = deviceAlarm?.total?:0
        var handleNum = deviceAlarm?.handled?:0

        val dismissedAt = alarm?.dismissedAt?:""
        // The counts fill the placeholders of the total_num and handle_num format strings.
        helper.setText(R.id.tv_total_num,context.getString(R.string.total_num, totalNum))
        helper.setText(R.id.tv_handle_num,context.getString(R.string.handle_num, handleNum))

        // A null or empty dismissedAt clears the last-handled time text.
        if (dismissedAt.isNotEmpty()){
            helper.setText(R.id.tv_last_handle_alarm_time,TimeUtil.getLocalDateTime(dismissedAt))
        } else {
            // Set explicitly because view holders are reused and could still show an earlier row's
            // time.
            helper.setText(R.id.tv_last_handle_alarm_time,"")
        }

    }

}
