/*
 * One scene step: a start value, a delay and a device list, each with defaults.
 */
package com.rentatro.smarthome.beans.scene.server

import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

data class ModeOptionInfo(
    var start: String? = "0",
    var delay: Int? = 0,
    var devices: MutableList<ModeDeviceInfo>? = arrayListOf()
)
