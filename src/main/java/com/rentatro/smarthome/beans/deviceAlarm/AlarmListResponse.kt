/*
 * Pairs a status string with a read-only list of Alarm entries.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class AlarmListResponse(
    val status: String,
    val data: List<Alarm>
)
