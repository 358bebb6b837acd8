package com.rentatro.smarthome.beans.unread

/**
 * Unread counts per kind; a count the server leaves out stays 0.
 */
data class UnReadCounts(
    val alarmUnreadNum: Int = 0,
    val infraUnreadNum: Int = 0,
    val lockUnreadNum: Int = 0,
    val airQuality: Int = 0,
    val setProt: Int = 0,
    val __cleanFilter_air_cond: Int = 0,
    val __cleanFilter_fresh_air: Int = 0,
    val __backFlush: Int = 0,
    val waterReminder: Int = 0,
    val batteryAlarm: Int = 0
)
