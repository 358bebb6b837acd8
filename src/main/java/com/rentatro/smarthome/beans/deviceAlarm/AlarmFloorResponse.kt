/*
 * Pairs a status string with a single AlarmFloorData payload, both read-only.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class AlarmFloorResponse(
    val status: String,
    val data: AlarmFloorData
)
