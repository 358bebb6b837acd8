/*
 * Pairs one mode device record with a mutable checked flag.
 */
package com.rentatro.smarthome.beans.mode

import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

data class DeviceWithCheckedStatus(var checked: Boolean, var device: ModeDeviceInfo)
