/*
 * Wraps a read-only list of MyRoom values as one value.
 */
package com.rentatro.smarthome.beans.home

data class MyRoomInfo(
    val rooms: List<MyRoom>
)
