package com.rentatro.smarthome.beans.mode

import com.google.gson.JsonObject

import java.io.Serializable

/**
 * 情景模式输入条件
 * inputType: selfState：设备自身状态、otherState：其他设备状态、timer：定时器、event：事件触发、location：地理围栏
 */
data class ModeInput(
    var deviceId: String,   //设备id
    var inputType: String,   //状态输入类型
    var properties: MutableList<JsonObject> = mutableListOf()   //设置的属性，json格式
) : Serializable
