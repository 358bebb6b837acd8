/*
 * Holds a new mode's settings, with its actions, timer, area and condition as nested objects.
 */
package com.rentatro.smarthome.beans.mode.server

import com.rentatro.smarthome.beans.mode.ModeArea
import com.rentatro.smarthome.beans.mode.ModeCondition

/**
 * Every field is defaulted, so an empty instance works; runType starts empty rather than manual.
 */
data class ModeCreateInfo(
    var name: String? = null,
    var iconUrl: String? = "scene_default",
    var homeId: String? = "",
    var serial: String? = null,
    var shared: Boolean? = false,
    var runType: String? = "", //timer : 定时 , manual : 手动, condition 条件
    var enable: Boolean? = true,
    var ops: List<ModeOptionInfo>? = null,
    var timer: ModeTimerInfo? = null,
    var area: ModeArea? = null,
    var condition: ModeCondition? = null
) {
}
