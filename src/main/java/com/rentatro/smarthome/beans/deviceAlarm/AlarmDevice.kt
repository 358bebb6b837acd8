/*
 * Summarizes alarms as a total, an optional handled count, and the optional latest, latest
 * unhandled and latest handled Alarm.
 */
package com.rentatro.smarthome.beans.deviceAlarm

/**
 * Only lastHandled can be reassigned after construction.
 */
data class AlarmDevice(
    val _id: String,
    val total: Int,
    val handled: Int? = null,
    val last: Alarm? = null,
    val lastUnhandled: Alarm? = null,
    var lastHandled: Alarm? = null
)
