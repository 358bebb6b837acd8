/*
 * Adds room and floor placement to a device's info.
 */
package com.rentatro.smarthome.beans.mode

import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

/**
 * Only modeDeviceInfo is required; the placement fields start null and are mutable for later
 * filling.
 */
data class ModeDeviceWrapper(
    val modeDeviceInfo: ModeDeviceInfo,//设备信息
    var roomName: String? = null,//房间名
    var floorId: Int? = null,//楼层ID
    var floorName: String? = null,//楼层名
)
