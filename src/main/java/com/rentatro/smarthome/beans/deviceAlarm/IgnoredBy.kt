/*
 * Holds a userId and an ignoredAt string, both required and read-only.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class IgnoredBy(
    val userId: String,
    val ignoredAt: String
)
