package com.rentatro.smarthome.beans.mode

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import java.io.Serializable

/**
 * 情景模式输入条件
 * inputType: selfState：设备自身状态、otherState：其他设备状态、timer：定时器、event：事件触发、location：地理围栏
 */
data class ModeInput(
    var deviceId: String,   //设备id
    var inputType: String,   //状态输入类型
    var properties: MutableList<JsonObject> = mutableListOf()   //设置的属性，json格式
) : Serializable {
    // JsonObject is not Serializable, so the properties are written as their JSON text.
    private fun writeObject(out: ObjectOutputStream) {
        out.writeObject(deviceId)
        out.writeObject(inputType)
        out.writeObject(ArrayList(properties.map { it.toString() }))
    }

    @Suppress("UNCHECKED_CAST")
    private fun readObject(input: ObjectInputStream) {
        deviceId = input.readObject() as String
        inputType = input.readObject() as String
        properties = (input.readObject() as List<String>).mapTo(mutableListOf()) { JsonParser.parseString(it).asJsonObject }
    }
}
