/*
 * Holds a debug message and per-device results for AckCmdMessage's payload.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class AckCmdPayload(
    val debugMsg: String? = null,
    val details: List<AckDetails>? = null
)
