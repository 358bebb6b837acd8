/*
 * Groups a mode's devices with a start value and delay, defaulting to "0" and 0.
 */
package com.rentatro.smarthome.beans.scene

import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

data class ModeOption(var start: String? = "0", var delay: Int? = 0, var devices: MutableList<ModeDeviceInfo>)
