/*
 * Reply holding the unread counts under data; status may be absent.
 */
package com.rentatro.smarthome.beans.unread

data class UnReadResponse(
    val status: String? = null,
    val data: UnReadCounts
)
