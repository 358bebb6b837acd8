/*
 * Holds scene timer settings; every field is nullable, with defaults false, null, -1, 0, null.
 */
package com.rentatro.smarthome.beans.scene

data class ModeTimer(
    var enabled: Boolean? = false,
    var start: String? = null,
    val duration: Int? = -1,
    val delay: Int? = 0,
    var repeat: ModeRepeat? = null
)
