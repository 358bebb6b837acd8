package com.rentatro.smarthome.beans.mode

import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

/**
 * 执行结果
 * start: 0-立即执行
 * start: +0 开始执行，+1后面就延迟1秒执行
 */
data class ModeOption(
    var start: String? = "0",
    var delay: Int? = 0,   //延时等待时间，start选项中包含+时可用
    var devices: MutableList<ModeDeviceInfo>? = arrayListOf(),   //组成员详情，如果type类型为单设备，则devices将只有一个成员
    var groups: MutableList<ModeGroupInfo>? = arrayListOf()   //组设备信息，如果type类型为单设备，则groups为空
)
