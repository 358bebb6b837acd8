package com.rentatro.smarthome.beans.mode

/**
 * 定时器
 * start: 执行动作开始时间
 * duration: 持续时间
 * delay: 正负延迟时间
 */
data class ModeTimer(
    var start: String? = null,
    val duration: Int? = -1,
    val delay: Int? = 0,
    var repeat: ModeRepeat? = null
)
