/*
 * Groups device id strings and Device objects under an Int id; only rooms can be reassigned.
 */
package com.rentatro.smarthome.beans.deviceAlarm

import com.rentatro.smarthome.beans.template.Device

data class FloorAlarm(
    val _id: Int,
    val devicesIds: List<String>,
    val devices: List<Device>,

    var rooms: List<RoomAlarm>
)
