/*
 * Holds optional start and end strings; each is null when not passed in.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class Duration(
    val start: String? = null,
    val end: String? = null
)
