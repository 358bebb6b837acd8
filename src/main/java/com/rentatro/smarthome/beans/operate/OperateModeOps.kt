/*
 * One ops step, holding a start string, an integer delay and device entries.
 */
package com.rentatro.smarthome.beans.operate

/**
 * devices defaults to an empty list but may still be null.
 */
data class OperateModeOps(val start: String? = null, val delay: Int? = null, val devices: List<OperateModeOpsDevice>? = ArrayList())
