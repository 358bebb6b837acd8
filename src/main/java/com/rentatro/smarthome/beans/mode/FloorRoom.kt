/*
 * Immutable floor id, room id and room name; equality compares all three.
 */
package com.rentatro.smarthome.beans.mode

data class FloorRoom(val floorId: String, val roomId: String, val roomName: String)
