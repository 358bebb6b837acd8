/*
 * Immutable record that wraps an OperateDownPayload with sender, hub, type, version and time
 * strings, all defaulting to null.
 */
package com.rentatro.smarthome.beans.operate

data class OperateDown(val _id: String? = null, val senderId: String? = null, val type: String? = null,
                       val ver: Int? = null, val timestamp: String? = null, val hubId: String? = null,
                       val payload: OperateDownPayload? = null, val createAt: String? = null)
