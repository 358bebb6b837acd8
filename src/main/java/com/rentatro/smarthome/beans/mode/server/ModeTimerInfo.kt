/*
 * Optional timer settings with defaults: start "0", duration -1, delay 0, no repeat.
 */
package com.rentatro.smarthome.beans.mode.server

import com.rentatro.smarthome.beans.mode.ModeRepeat

data class ModeTimerInfo(
    var start: String?="0",
    val duration: Int?=-1,
    val delay: Int?=0,
    var repeat: ModeRepeat?=null,
)
