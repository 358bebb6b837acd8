/*
 * Timer settings: enabled and delay default to 0, duration to -1, and start and repeat to null.
 */
package com.rentatro.smarthome.beans.scene.server

import com.rentatro.smarthome.beans.scene.ModeRepeat

data class ModeTimerInfo(
    var enabled: Int? = 0,
    var start: String? = null,
    val duration: Int? = -1,
    val delay: Int? = 0,
    var repeat: ModeRepeat? = null
)
