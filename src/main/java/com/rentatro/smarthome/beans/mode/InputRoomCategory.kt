/*
 * Serializable holder grouping one room's id and name with a mutable list of devices, each
 * carrying its own checked flag.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class InputRoomCategory(
    var roomId:String,
    var roomName:String,
    var devices:MutableList<InputDeviceWithCheckedStatus>
):Serializable
