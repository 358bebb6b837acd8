/*
 * Binds each timestamp string to one alarm record row. The UTC string is converted to display
 * time, and the same content text is shown on every row.
 */
package com.rentatro.smarthome.message.deviceAlarm

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.util.TimeUtil

class AlarmRecordAdapter(private val content: String) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_alarm_record) {

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(
            R.id.tv_time,
            TimeUtil.getUITimeFromStamp(TimeUtil.getTimestampFromUtcStr(item))
        )
        holder.setText(R.id.tv_content, content)

    }


}
