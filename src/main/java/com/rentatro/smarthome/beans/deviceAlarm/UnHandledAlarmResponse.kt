/*
 * Pairs a status string with one UnHandledAlarmData carrying device ids and alarms.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class UnHandledAlarmResponse(
    val status: String,
    val data: UnHandledAlarmData
)
