/*
 * Holds one reported alarm: its home, device, hub, level, the property name and value reported,
 * status, and who dismissed it and when.
 */
package com.rentatro.smarthome.beans.deviceAlarm

/**
 * Only unread can be reassigned after construction; the list fields default to empty lists, and
 * timestamps may also be set to null.
 */
data class Alarm(
    val _id: String,
    val homeId: String,
    val deviceId: String,
    val hubSN: String,
    val reportedAt: String,
    val level: Int,
    val propertyName: String,
    val propertyValue: String,
    val reportedTimestamp: Long,
    val createdAt: String,
    val dismissedAt: String? = null,
    val dismissedBy: String? = null,
    val status: Int,
    val timestamps: List<Long>? = ArrayList(),
    var unread: Boolean,
    val durations: List<Duration> = ArrayList(),
    val ignoredBy: List<IgnoredBy> = ArrayList(),
    val notifications: List<String> = ArrayList()
)
