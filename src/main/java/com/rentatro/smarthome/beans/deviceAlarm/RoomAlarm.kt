/*
 * Identifies a room by string id and name; its AlarmDevice list can be reassigned.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class RoomAlarm(
    val _id: String,
    val name: String,
    var devices: List<AlarmDevice>
)
