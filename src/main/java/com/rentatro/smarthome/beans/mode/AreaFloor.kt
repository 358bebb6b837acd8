/*
 * Describes a floor selection: all defaults to true, room ids default to null.
 */
package com.rentatro.smarthome.beans.mode

data class AreaFloor(
    var floorId: String,
    var all: Boolean? = true,
    var roomIds: MutableList<String>? = null
)
