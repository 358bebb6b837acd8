package com.rentatro.smarthome.beans.deviceAlarm

/**
 * Body of ApiService.getUnhandledAlarm; null deviceIds asks for every device.
 */
data class UnhandledAlarmInfo(
    val deviceIds: List<String>? = null
)
