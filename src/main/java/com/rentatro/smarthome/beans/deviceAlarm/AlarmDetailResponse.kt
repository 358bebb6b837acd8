/*
 * Pairs a status string with a list of Alarm records.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class AlarmDetailResponse(
    val status: String,
    val data: List<Alarm>
)
