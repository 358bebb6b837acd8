package com.rentatro.smarthome.beans.scene

/**
 * Both fields are reassignable, and the devices list can also be edited in place.
 */
data class RoomDetail(
    var roomName: String,
    var devices: MutableList<DeviceWithCheckedStatus>
)
