/*
 * Payload with an id, a command, debug text and per-device detail entries.
 */
package com.rentatro.smarthome.beans.operate

data class OperatePayload(
    val _id: String? = null,
    val cmd: String? = null,
    val debugMsg: String?= null,
    val details: List<OperatePayloadDetail>? = mutableListOf(),
)
