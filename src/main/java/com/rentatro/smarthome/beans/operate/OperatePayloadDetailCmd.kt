/*
 * Single command with an optional integer value and integer reason.
 */
package com.rentatro.smarthome.beans.operate

data class OperatePayloadDetailCmd(
    val cmd: String? = null,
    val value: Int?   = null,
    val reason: Int?  = null,
)
