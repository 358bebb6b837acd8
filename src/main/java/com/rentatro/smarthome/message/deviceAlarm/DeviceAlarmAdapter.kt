/*
 * Binds DeviceAlarm rows into a sectioned list. Header rows show their title. Item rows show the
 * device name, looked up by the alarm's device id, then a description for the alarm's property
 * name and the alarm's reported time.
 */
package com.rentatro.smarthome.message.deviceAlarm

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.util.TimeUtil

class DeviceAlarmAdapter(val layoutResId: Int, val sectionHeadResId: Int, val content: MutableList<DeviceAlarm>) : BaseSectionQuickAdapter<DeviceAlarm, BaseViewHolder>(sectionHeadResId,layoutResId,content) {
    override fun convertHeader(helper: BaseViewHolder, item: DeviceAlarm) {
        helper?.setText(R.id.tv_widget_name,item?.header)
    }

    override fun convert(helper: BaseViewHolder, item: DeviceAlarm) {
        val alarm = item?.t
        // A null device id or an unknown device gives a null name in the row.
        val device = MyApplication.deviceManager.deviceMap[alarm?.deviceId]

        helper.setText(R.id.tv_device_name,device?.name)
        helper.setText(R.id.tv_content, MyApplication.alarmManager.getAlarmDesc(alarm?.propertyName?:""))
        // When the alarm or its reported timestamp is null, the current time is shown instead.
        helper.setText(R.id.tv_time, TimeUtil.timeStamp2Date(alarm?.reportedTimestamp?: System.currentTimeMillis() )
        )
    }
}
