/*
 * Holds a command, its device details and an id, each defaulting to null.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class AckModePayload(
    val cmd: String? = null,
    val details: List<AckModeDevice>? = null,
    val _id: String? = null
)
