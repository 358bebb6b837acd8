package com.rentatro.smarthome.beans.mode

/**
 * 模式列表
 */
data class ModeRes(
    val res: MutableList<Mode> = mutableListOf()
)
