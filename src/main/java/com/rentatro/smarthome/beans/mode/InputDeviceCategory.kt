/*
 * Groups a required, mutable room list under an optional floor id and name.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class InputDeviceCategory(
    var floorId: String? = null,
    var floorName: String? = null,
    var rooms: MutableList<InputRoomCategory>
) : Serializable
