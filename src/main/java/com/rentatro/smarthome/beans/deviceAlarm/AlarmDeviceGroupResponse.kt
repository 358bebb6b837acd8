/*
 * Pairs a status string with a list of Alarm records, the same shape as AlarmDetailResponse.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class AlarmDeviceGroupResponse(
    val status: String,
    val data: List<Alarm>
)
