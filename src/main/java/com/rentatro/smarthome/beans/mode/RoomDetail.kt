/*
 * Pairs a room name with a mutable list of devices and their checked status.
 */
package com.rentatro.smarthome.beans.mode

data class RoomDetail(
    var roomName:String,
    var devices: MutableList<DeviceWithCheckedStatus>,
)
