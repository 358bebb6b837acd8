/*
 * Serializable single command inside a device result, holding the command name, an Int value and
 * an Int reason.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class LastRunAckDetailCmd(
    val cmd: String,
    val value: Int,
    val reason: Int
) : Serializable
