/*
 * An immutable record of an Int status plus dismissedBy, dismissedMethod and dismissedAt strings.
 */
package com.rentatro.smarthome.beans.deviceAlarm

data class Dismiss(
    val status: Int,
    val dismissedBy: String,
    val dismissedMethod: String,
    val dismissedAt: String
)
