package com.rentatro.smarthome.beans.deviceAlarm

/**
 * message comes with a failed edit; ignoredBy or dismiss with a successful one.
 */
data class AlarmEditData(
    val message: String? = null,
    val ignoredBy: IgnoredBy? = null,
    val dismiss: Dismiss? = null
)
