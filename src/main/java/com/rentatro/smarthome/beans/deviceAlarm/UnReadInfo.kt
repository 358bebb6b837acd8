package com.rentatro.smarthome.beans.deviceAlarm

/**
 * One alarm to mark read. all is true from the per-device lists (infrared, lock), which pass their
 * newest alarm, and false from the detail of a single alarm.
 */
data class UnReadInfo(
    val deviceId: String,
    val propertyName: String,
    val reportedAt: String,
    val all: Boolean
)
