package com.rentatro.smarthome.beans.mode

/**
 * 模式列表返回
 */
data class ModeResponse(
    val status: String,
    val data: ModeRes
)
