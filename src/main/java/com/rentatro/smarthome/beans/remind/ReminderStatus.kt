package com.rentatro.smarthome.beans.remind

/**
 * 提醒状态
 */
data class ReminderStatus(
    val status: Int
)
