package com.rentatro.smarthome.beans.scene

/**
 *
 * @param homeId 家庭Id
 * @param name 模式名称
 * @param ops 模式内操作子项
 * @param timer 模式定时
 * @param shared 是否共享
 * @param userId 用户Id
 * @param sortId 排序
 */
data class Mode(
    val _id: String,
    val name: String,
    val iconUrl: String? = "scene_default",
    val homeId: String,
    val serial: String,
    val ops: List<ModeOption>? = arrayListOf(),
    val timer: ModeTimer? = null,
    var shared: Boolean? = null,
    val lastModified: String? = "",
    val userId: String? = "",
    val status: Int? = null,
    val sortId: Int? = 0,
    val lastRunAck: LastRunAck? = null)
