/*
 * Links one device id to the JSON properties of its actions.
 */
package com.rentatro.smarthome.beans.mode.server

import com.google.gson.JsonObject

data class ModeDeviceInfo(
    var deviceId: String, //关联设备的id
    var properties: MutableList<JsonObject>? = null //当前设备关联动作的json集合
) {
}
