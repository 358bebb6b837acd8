/*
 * Immutable optional id and command strings, each defaulting to null.
 */
package com.rentatro.smarthome.beans.mqtt

data class ModePayload(
    val _id: String? = null,
    val cmd: String? = null
)
