/*
 * Read-only record of a type, device id, command string and integer value.
 */
package com.rentatro.smarthome.beans.mqtt

data class CmdDetail(
    val type: String,
    val deviceId: String,
    val cmd: String,
    val value: Int
)
