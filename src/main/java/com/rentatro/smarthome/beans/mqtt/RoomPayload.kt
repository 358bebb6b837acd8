/*
 * Unlike ModePayload, every field is required and non-null, with no defaults.
 */
package com.rentatro.smarthome.beans.mqtt

data class RoomPayload(
    val roomId: String,
    val cmd: String,
    val value: Int
)
