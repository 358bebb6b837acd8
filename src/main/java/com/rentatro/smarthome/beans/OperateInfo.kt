/*
 * Immutable value pairing a Long timestamp with an operation string.
 */
package com.rentatro.smarthome.beans

data class OperateInfo(val timestamp: Long, val operation: String)
