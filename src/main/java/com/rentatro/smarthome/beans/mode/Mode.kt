/*
 * Holds one scene of a home: its device action list, optional timer, target area and trigger
 * condition, plus run limits, enable state and last-run acknowledgement.
 */
package com.rentatro.smarthome.beans.mode

/**
 * Only _id, name, homeId and serial must be given; every other field is nullable with a default,
 * so a partial record still constructs.
 */
data class Mode(
    val _id: String,
    val name: String,
    val iconUrl: String? = "scene_default",//图标
    val homeId: String,//家ID
    val serial: String,//序列号
    val ops: List<ModeOption>? = mutableListOf(),//设备动作列表
    val timer: ModeTimer? = null,//场景定时
    val area: ModeArea? = null,//场景作用房间
    var shared: Boolean? = null,//是否共享
    var runType: String? = null,//运行类型
    var runTimes: Int? = 0,//允许执行次数
    var enable: Boolean? = true,//是否开启
    var condition: ModeCondition? = null,//触发条件
    val lastModified: String? = "",//最后修改时间
    val userId: String? = "",//创建者ID
    val status: Int? = null,
    val sortId: Int? = 0,
    val lastRunAck: LastRunAck? = null,
)
