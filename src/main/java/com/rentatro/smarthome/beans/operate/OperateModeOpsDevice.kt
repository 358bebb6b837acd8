/*
 * Pairs a deviceId with loosely typed Gson JsonObject property entries.
 */
package com.rentatro.smarthome.beans.operate

import com.google.gson.JsonObject

/**
 * Properties stay raw JSON objects, so their keys are not checked here.
 */
data class OperateModeOpsDevice(val deviceId: String? = null, val properties: List<JsonObject>? = ArrayList())
