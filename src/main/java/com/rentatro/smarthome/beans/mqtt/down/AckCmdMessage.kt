package com.rentatro.smarthome.beans.mqtt.down

/**
 * 后台消息中，控制命令操作结果，应答消息body
 */
data class AckCmdMessage(
    val hubId: String? = null,
    val payload: AckCmdPayload? = null,
    val result: String? = null,
    val senderId: String? = null,
    val timestamp: Long? = null,
    val type: String? = null,
    val ver: Int? = null,
    val _id: String? = null
)
