/*
 * Holds a mode's settings plus an _id, with actions, timer, area and condition as nested objects.
 */
package com.rentatro.smarthome.beans.mode.server

import com.rentatro.smarthome.beans.mode.ModeArea
import com.rentatro.smarthome.beans.mode.ModeCondition

/**
 * Compared with ModeCreateInfo, homeId defaults to null and runType to manual; other defaults
 * match.
 */
data class ModeEditInfo(
    var _id: String? = null,
    var name: String? = null,
    var iconUrl: String? = "scene_default",
    var homeId: String? = null,
    var serial: String? = null,
    var shared: Boolean? = false,
    var runType: String? = "manual", //timer : 定时 , manual : 手动, condition 条件
    var enable: Boolean? = true,
    var ops: List<ModeOptionInfo>? = null,
    var timer: ModeTimerInfo? = null,
    var area: ModeArea? = null,
    var condition: ModeCondition? = null
) {
}
