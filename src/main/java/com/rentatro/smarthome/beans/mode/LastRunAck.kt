/*
 * Serializable record of one mode command run, holding ids, the command, an Int result, optional
 * per-device details and a creation time string.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class LastRunAck(
    val _id: String,
    val homeId: String,
    val modeId: String,
    val cmd: String,
    val userId: String,
    val result: Int,
    val details: List<LastRunAckDetail>? = null,
    val createdAt: String
) : Serializable {
    /**
     * Declared in the body rather than the constructor, so equals, hashCode, copy and toString
     * ignore it; it starts as an empty insertion-ordered map nested two levels down to
     * FailFloorRoom.
     */
    var failedDetails: MutableMap<String, MutableMap<String, FailFloorRoom>>? = linkedMapOf()
}
