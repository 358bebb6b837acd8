/*
 * Groups a mutable list of room details under an optional floor name.
 */
package com.rentatro.smarthome.beans.mode

data class DeviceCategory(
    var floorName: String? = null,
    var rooms: MutableList<RoomDetail>
)
