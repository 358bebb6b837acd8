/*
 * Pairs a list of device id strings with a list of Alarm entries.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class UnHandledAlarmData(
    val deviceIds: List<String>,
    val alarms: List<Alarm>
)
