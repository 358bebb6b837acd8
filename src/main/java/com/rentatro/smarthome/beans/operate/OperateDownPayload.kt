/*
 * Carries a single cmd string alongside a list of OperateDownPayloadCmd entries.
 */
package com.rentatro.smarthome.beans.operate

/**
 * cmds starts as an empty list but is nullable, so readers still need a null check.
 */
data class OperateDownPayload(val _id: String? = null, val cmd: String? = null, val cmds: List<OperateDownPayloadCmd>? = ArrayList())
