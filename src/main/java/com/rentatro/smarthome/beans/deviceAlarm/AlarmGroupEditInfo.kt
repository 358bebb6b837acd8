/*
 * Holds a method string, an Int status and a fixed propertyName; only method and status can
 * change.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class AlarmGroupEditInfo (
    var method: String,
    var status: Int,
    val propertyName: String
    )
