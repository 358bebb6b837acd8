/*
 * A TimePicker that keeps its selection in one Calendar. initData loads a timestamp into it and
 * shows its hour and minute. Each change in the picker writes the hour and minute back and reports
 * the Calendar's millis.
 */
package com.rentatro.smarthome.scene

import android.content.Context
import android.util.AttributeSet
import android.widget.TimePicker

import java.util.Calendar

/**
 * 定时选择器：选择执行的时和分，以毫秒时间戳给出。
 * The date part stays the one given to initData; only hour and minute change.
 */
class TimerPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TimePicker(context, attrs, defStyleAttr) {

    private val calendar = Calendar.getInstance()

    fun initData(time: Long) {
        calendar.timeInMillis = time
        // The minute is read before the hour is set, because setting the hour fires any listener
        // from onValueChanged with the picker's old minute, which would overwrite the Calendar's
        // minute first.
        val targetMinute = calendar.get(Calendar.MINUTE)
        hour = calendar.get(Calendar.HOUR_OF_DAY)
        minute = targetMinute
    }

    fun onValueChanged(callback: (Long) -> Unit) {
        setOnTimeChangedListener { _, hourOfDay, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            callback(calendar.timeInMillis)
        }
    }
}
