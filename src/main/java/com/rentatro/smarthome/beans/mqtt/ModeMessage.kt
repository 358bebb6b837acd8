/*
 * Envelope of nullable header fields, numbers defaulting to zero, around an optional ModePayload.
 */
package com.rentatro.smarthome.beans.mqtt

data class ModeMessage(
    var type: String? = null,
    var ver: Int? = 0,
    var timestamp: Long? = 0,
    var hubId: String? = null,
    var senderId: String? = null,
    var _id: String? = null,
    val payload: ModePayload? = null
)
