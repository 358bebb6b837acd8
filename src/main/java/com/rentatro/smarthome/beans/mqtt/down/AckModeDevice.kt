/*
 * Pairs a device id and a numeric result with AckModeDevCmd entries; every field defaults to null.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class AckModeDevice(
        val cmds: List<AckModeDevCmd>? = null,
        val deviceId: String? = null,
        val result: Int? = null
)
