/*
 * Groups a start time and delay with linked devices and action groups.
 */
package com.rentatro.smarthome.beans.mode.server

import com.rentatro.smarthome.beans.mode.ModeGroupInfo

/**
 * Both lists start empty, not null.
 */
data class ModeOptionInfo(
    var start: String? = "0",//实施时间
    var delay: Int? = 0, //延时
    var devices: MutableList<ModeDeviceInfo>? = ArrayList(),//关联设备集合
    var groups: MutableList<ModeGroupInfo>? = ArrayList()//执行动作集合
) {

}
