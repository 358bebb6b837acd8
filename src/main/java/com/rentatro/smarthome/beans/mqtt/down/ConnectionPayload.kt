/*
 * Holds hub, device and token fields; status defaults to 0, the rest to null.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class ConnectionPayload(
    val hubId: String? = null,
    val deviceType: String? = null,
    val deviceId: String? = null,
    val status: Int? = 0,
    val token: String? = null
)
