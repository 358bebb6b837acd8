/*
 * Holds an event message: ver and timestamp default to zero, other fields to null.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class EventMessage(
    val type: String? = null,
    val ver: Int? = 0,          // 数值类型直接设默认值
    val timestamp: Long? = 0L,
    val hubId: String? = null,
    val payload: EventPayload? = null  // 嵌套对象可空
)
