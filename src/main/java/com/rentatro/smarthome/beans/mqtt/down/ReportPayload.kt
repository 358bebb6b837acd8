/*
 * The report payload body; both lists default to empty but are nullable, so they can still be
 * null.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class ReportPayload(
    val devices: List<ReportDevice>? = ArrayList(),  // 默认空列表
    val rooms: List<ReportRoom>? = ArrayList()       // 默认空列表
)
