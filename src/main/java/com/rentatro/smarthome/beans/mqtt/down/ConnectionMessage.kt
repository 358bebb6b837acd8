package com.rentatro.smarthome.beans.mqtt.down

// 连接消息 (connection)
data class ConnectionMessage(
    val _id: String? = null,
    val type: String? = null,
    val ver: Int? = null,
    val timestamp: String? = null,
    val hubId: String? = null,
    val payload: ConnectionPayload? = null
)
