/*
 * Describes the client platform, app and OS versions and serial; the floors, owner and members
 * flags default to true.
 */
package com.rentatro.smarthome.beans

data class AppInfo(
    val platform: String,
    val appVersion: String,
    val osVersion: String,
    val serial: String,
    val floors: Boolean = true,
    val owner: Boolean = true,
    val members: Boolean = true
)
