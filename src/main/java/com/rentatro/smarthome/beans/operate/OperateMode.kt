/*
 * Named record tied to a homeId that groups OperateModeOps steps, with shared and status flags.
 */
package com.rentatro.smarthome.beans.operate

/**
 * Unlike the null defaults, shared defaults to false and status to 0.
 */
data class OperateMode(val _id: String? = null, val name: String? = null, val homeId: String? = null,
                       val ops: List<OperateModeOps>? = ArrayList(), val shared: Boolean? = false,
                       val lastmodified: String? = null, val status: Int? = 0, val createAt: String? = null)
