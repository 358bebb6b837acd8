/*
 * Wraps a list of FloorAlarm entries in a single value.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class AlarmFloorData(
    val alarms: List<FloorAlarm>
)
