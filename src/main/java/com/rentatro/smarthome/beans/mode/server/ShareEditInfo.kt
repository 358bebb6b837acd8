/*
 * Pairs a mode id with an integer isShare value, both fixed after construction.
 */
package com.rentatro.smarthome.beans.mode.server

data class ShareEditInfo(
    val modeId: String,
    val isShare: Int
)
