package com.rentatro.smarthome.beans.mode

import com.google.gson.JsonObject

/**
 * 组设备信息
 */
data class ModeGroupInfo(
    var type: MutableList<String>?,   //组类型
    var properties: MutableList<JsonObject>? = null   //设置的属性
)
