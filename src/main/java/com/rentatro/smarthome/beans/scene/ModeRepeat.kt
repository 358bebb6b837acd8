package com.rentatro.smarthome.beans.scene

/**
 *
 * @param frequency 重复频率
 * @param until 重复结束时间
 */
data class ModeRepeat(var frequency: String? = "once", var extra: MutableList<Int>? = arrayListOf(),
                      val until: String? = "-1")
