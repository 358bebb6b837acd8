/*
 * Same header shape as ModeMessage, numbers defaulting to zero, wrapping an optional RoomPayload.
 */
package com.rentatro.smarthome.beans.mqtt

data class RoomMessage(
    var type: String? = null,
    var ver: Int? = 0,
    var timestamp: Long? = 0,
    var hubId: String? = null,
    var senderId: String? = null,
    var _id: String? = null,
    val payload: RoomPayload? = null
)
