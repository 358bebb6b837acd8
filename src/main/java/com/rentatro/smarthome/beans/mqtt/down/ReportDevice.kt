/*
 * One device entry from a downstream MQTT report, with its free-form properties kept as a
 * JsonObject.
 */
package com.rentatro.smarthome.beans.mqtt.down

import com.google.gson.JsonObject

data class ReportDevice(
    val type: String? = null,       // ✅ 带默认值
    val deviceId: String,           // deviceId 必须有，不然报错
    val connection: Int? = 0,       // ✅ 带默认值
    val properties: JsonObject? = null  // 动态字段
)
