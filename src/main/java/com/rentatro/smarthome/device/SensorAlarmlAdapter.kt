/*
 * Binds each unhandled alarm into the alarm row: it shows the device name from the device map and
 * the description for the alarm's property name, and converts the UTC report string to a UI time.
 */
package com.rentatro.smarthome.device

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.util.TimeUtil

class SensorAlarmlAdapter : BaseQuickAdapter<Alarm, BaseViewHolder>(R.layout.item_device_alarm_floor) {

    init {
        // The solved and ignore buttons are registered as child click views, so taps reach the
        // fragment's item child click listener.
        addChildClickViewIds(R.id.bt_solved, R.id.bt_ignore)
    }

    override fun convert(holder: BaseViewHolder, item: Alarm) {
        val device = MyApplication.deviceManager.deviceMap[item.deviceId]
        holder.setText(R.id.tv_device_name, device?.name)
        holder.setText(
            R.id.tv_alarm_desc,
            MyApplication.alarmManager.getAlarmDesc(item.propertyName)
        )
        holder.setText(
            R.id.tv_report_time, TimeUtil.getUITimeFromStamp(
                TimeUtil.getTimestampFromUtcStr(item.reportedAt)
            )
        )
    }
}
