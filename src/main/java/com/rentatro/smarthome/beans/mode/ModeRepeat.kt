package com.rentatro.smarthome.beans.mode

/**
 * 周期性
 * frequency: 重复周期 once，minute分钟，hour小时，day天，week周，month月
 * extra: 不为空时则只在指定日期执行，0,1-周日至周1(以此类推)，1-31月中指定日期，1-31/2-隔周
 */
data class ModeRepeat(
    var frequency: String? = "once",   //重复周期
    var extra: MutableList<Int>? = arrayListOf(),  //附加条件
    val until: String? = "-1"   //什么时候结束，结束时间
)
