/*
 * Groups a changeable list of DeviceWithCheckedStatus entries under a room name, and both can be
 * replaced.
 */
package com.rentatro.smarthome.beans.scene

import com.rentatro.smarthome.beans.mode.DeviceWithCheckedStatus

data class RoomDetail(
    var roomName: String,
    var devices: MutableList<DeviceWithCheckedStatus>
)
