/*
 * Combines a start/end window, an optional repeat rule and input conditions joined by operand.
 */
package com.rentatro.smarthome.beans.mode

/**
 * Defaults give a "0" to "0" window, "and" and no inputs.
 */
data class ModeCondition(
    var start: String? = "0",//开始时间
    var end: String? = "0",//结束时间
    var repeat:ModeRepeat? = null,//重复规则
    var operand:String? = "and",//选择值，全部满足或者部分满足
    var inputs:MutableList<ModeInput> = mutableListOf(),//条件输入列表
)
