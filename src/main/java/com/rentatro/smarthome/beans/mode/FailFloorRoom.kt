/*
 * Holds a floor name and room name, both mutable; equality compares both.
 */
package com.rentatro.smarthome.beans.mode

data class FailFloorRoom(var floorName: String, var roomName: String)
