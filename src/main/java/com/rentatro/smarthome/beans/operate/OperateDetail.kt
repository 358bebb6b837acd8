package com.rentatro.smarthome.beans.operate

/**
 * 单个操作结果
 */
data class OperateDetail(
    val _id: String? = null,
    val desc: String? = null,
    val state: Int? = null,
    val reason: String? = null
)
