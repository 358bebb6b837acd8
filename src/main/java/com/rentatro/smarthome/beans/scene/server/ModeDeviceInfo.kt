/*
 * Pairs a device id with an optional list of Gson JSON property objects.
 */
package com.rentatro.smarthome.beans.scene.server

import com.google.gson.JsonObject

data class ModeDeviceInfo(
    var deviceId: String,
    var properties: List<JsonObject>? = null
)
