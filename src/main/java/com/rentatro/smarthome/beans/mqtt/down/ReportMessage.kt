/*
 * The top-level downstream report, holding envelope fields plus a payload of devices and rooms,
 * all of them nullable.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class ReportMessage(
    val type: String? = null,
    val ver: Int? = 0,
    val timestamp: Long? = null,
    val payload: ReportPayload? = null,
    val hubId: String? = null,
)
