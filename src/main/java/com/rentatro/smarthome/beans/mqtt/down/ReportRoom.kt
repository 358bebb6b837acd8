/*
 * One room entry in a report, which defaults to an empty roomId and an auto value of 0.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class ReportRoom(
    val roomId: String? = "",
    val auto: Int? = 0       // 默认 0
)
