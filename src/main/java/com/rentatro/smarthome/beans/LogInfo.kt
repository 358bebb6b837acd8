/*
 * Records a log entry for a home and target; every field is nullable except the Long timestamp.
 */
package com.rentatro.smarthome.beans

data class LogInfo(
    val homeId: String?,
    val targetId: String?,
    val targetType: String?,
    val tag: String?,
    val type: String?,
    val timestamp: Long,
    val messages: List<String>?
)
