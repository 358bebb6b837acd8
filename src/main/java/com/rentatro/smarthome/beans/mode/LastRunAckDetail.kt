/*
 * Serializable per-device part of a run record, giving the device id, its command list and an Int
 * result.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class LastRunAckDetail(
    val deviceId: String,
    val cmds: List<LastRunAckDetailCmd>,
    val result: Int
) : Serializable
