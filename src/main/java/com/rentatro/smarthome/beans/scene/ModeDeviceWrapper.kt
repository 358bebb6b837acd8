package com.rentatro.smarthome.beans.scene

import com.rentatro.smarthome.beans.scene.server.ModeDeviceInfo

/**
 * Room and floor fields start null and are mutable, so they can be set later.
 */
data class ModeDeviceWrapper(val modeDeviceInfo: ModeDeviceInfo,
                             var roomName: String? = null,
                             var floorId: Int? = null,
                             var floorName: String? = null)
