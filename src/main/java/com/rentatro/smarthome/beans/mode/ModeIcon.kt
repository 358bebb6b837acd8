package com.rentatro.smarthome.beans.mode

/**
 * 模式icon
 */
data class ModeIcon(
    val icon_type: String,
    val icon_id: String,
    val updateAt: String
)
