/*
 * Serializable room entry pairing a room name and a room-level checked flag with a read-only list
 * of devices that carry their own checked status.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class InputRoomCategoryWitchCheck(
    var roomName:String,
    var checked:Boolean,//是否已经勾选
    var devices:List<InputDeviceWithCheckedStatus>
):Serializable
