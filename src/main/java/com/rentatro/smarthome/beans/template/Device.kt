/*
 * Describes one device: constructor values fix its identity, home, template and credentials, while
 * the mutable fields below, starting at defaults, carry room, floor, properties, type, connection
 * and alarm state.
 */
package com.rentatro.smarthome.beans.template

import com.google.gson.JsonObject

/**
 * 设备实体
 */
data class Device(
        val _id: String,
        val name: String,
        val homeId: String,
        val templateId: String,
        //设备支持的能力
        val abilities: List<String>? = ArrayList(),
        //凭证
        val deviceParams: DeviceParams,
        var settings: JsonObject? = null
) {
    //自定义名称
    var roomName: String? = null

    //楼层名称
    var floorName: String? = null

    var roomId: String? = null

    var floorId: Int? = null

    //设备属性
    var properties: MutableMap<String, Property>? = LinkedHashMap<String, Property>()

    //设备类型
    var type: String? = ""

    //是否在线 -1离线  1在线
    var connection: Int = 0

    //是否有告警
    var hasAlarm: Boolean? = false


    /**
     * Leaves out abilities, deviceParams and the room and floor fields, so logs show none of them.
     */
    override fun toString(): String {
        return "Device(_id='$_id', name='$name', homeId='$homeId', templateId='$templateId', settings=$settings, properties=$properties, type=$type, connection=$connection, hasAlarm=$hasAlarm)"
    }


}
