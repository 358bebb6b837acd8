/*
 * Holds a type string, an Int title and a mutable list of device categories; unlike the classes
 * beside it, it is not Serializable.
 */
package com.rentatro.smarthome.beans.mode

data class InputRoomState(
    var type:String,
    var title: Int,
    var inputDeviceCategoryList:MutableList<InputDeviceCategory>,

)
