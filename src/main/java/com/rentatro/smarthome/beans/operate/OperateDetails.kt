package com.rentatro.smarthome.beans.operate

import com.rentatro.smarthome.beans.mode.Mode

/**
 * 操作结果中的外层结构
 */
data class OperateDetails(
    val _id: String? = null,
    val senderId: String? = null,
    val type: String? = null,
    val ver: Int? = 1,          // 默认 1
    val timestamp: Long? = 0L, // 默认 0
    val result: Int? = null,
    val payload: OperatePayload? = null,
    val hubId: String? = null,
    val down: OperateDown? = null,               // 可空，有可能没有 down
    val mode: Mode? = null                // 可空
)
