/*
 * A floor name with a checked flag and its read-only list of rooms.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class InputFloorCategoryWitchCheck(
    var floorName:String?=null,
    var checked:Boolean,
    var rooms:List<InputRoomCategoryWitchCheck>
):Serializable
