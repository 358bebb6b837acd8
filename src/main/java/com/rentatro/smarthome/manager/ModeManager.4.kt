package com.rentatro.smarthome.manager

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.template.Device

/*
 * This file shows part of the ModeManager class. This part handles saving a
 * device property into the mode being created or edited, and the default
 * property that follows from it. It uses the member below, which is declared
 * in another part of the class:
 *
 *   fun saveDeviceDefaultProperty(modeDeviceInfo: ModeDeviceInfo?)
 */
class ModeManager {
    //模式 0空闲 1新建 2编辑
    var editMode = 0

    //当前模式新建信息
    var currentModeCreateInfo = ModeCreateInfo()

    //当前模式编辑信息
    var currentModeEditInfo = ModeEditInfo()

    private val parse = JsonParser()
    private val gson = Gson()

    //保存设备属性
    fun saveDeviceProperty(deviceId: String, property: Property) {
        // Mode 2 edits currentModeEditInfo and mode 1 edits currentModeCreateInfo. In mode 0
        // nothing is saved.
        if (editMode == 2) {
            // Only the first op is searched. If the device is not in it, element is null and every
            // later write is skipped.
            val element =
                currentModeEditInfo.ops?.get(0)?.devices?.firstOrNull { it.deviceId == deviceId }
            // Only one entry per property name is kept: an existing one is replaced in place,
            // otherwise a new one is appended.
            val index = element?.properties?.indexOfFirst { it["name"].asString == property.name } ?: -1
            if (index != -1) {
                // The value is written as an integer: "25.7" is stored as 25, and a non-numeric
                // value is written as JSON null.
                element?.properties?.set(
                    index,
                    parse.parse("{\"name\": \"${property.name}\",\"value\": ${property.value.toFloatOrNull()?.toInt()}}").asJsonObject
                )
            } else {
                element?.properties?.add(
                    parse.parse("{\"name\": \"${property.name}\",\"value\": ${property.value.toFloatOrNull()?.toInt()}}").asJsonObject
                )
            }
            //如果是开关的关闭提交修改，去除所有支持的属性
            if (property.name == "switch" && property.value == "0") {
                // Turning the switch off leaves only {"name":"switch","value":0}, so every other
                // property is dropped.
                element?.properties?.clear()
                element?.properties?.add(
                    parse.parse("{\"name\": \"${property.name}\",\"value\": ${property.value.toFloatOrNull()?.toInt()}}").asJsonObject
                )
            }
            //如果开关打开,获取默认属性值
            val prop = element?.properties?.find { it["name"].asString == "switch" }
            val switch = prop?.let { gson.fromJson(it.toString(), Property::class.java) }
            // The switch check happens whenever the device's stored switch is on, not only when
            // "switch" itself is saved. Gson reads the stored 1 back as the string "1".
            if (switch?.value == "1") saveDeviceDefaultProperty(element)

            //找到这个可以控制关闭的属性值，请求禁用的属性
            val device =
                MyApplication.deviceManager.deviceMap[deviceId] as Device?
            device?.properties?.let {
                // The translate entry matching the saved value lists property names to strip. This
                // runs after the defaults so that a default for a disabled property is removed
                // too.
                it[property.name]?.translate?.firstOrNull { translate ->
                    translate.value == property.value.toInt()
                }?.let { translate ->
                    translate.disable?.forEach { disable ->
                        element?.properties?.find {
                            it["name"].asString == disable
                        }?.let {
                            element.properties?.remove(it)
                        }
                    }
                }
            }
        } else if (editMode == 1) {
            // These are the same steps as the edit branch, applied to the mode being created.
            val element =
                currentModeCreateInfo.ops?.get(0)?.devices?.firstOrNull { it.deviceId == deviceId }
            val index = element?.properties?.indexOfFirst { it["name"].asString == property.name } ?: -1
            if (index != -1) {
                element?.properties?.set(
                    index,
                    parse.parse("{\"name\": \"${property.name}\",\"value\": ${property.value.toFloatOrNull()?.toInt()}}").asJsonObject
                )
            } else {
                element?.properties?.add(
                    parse.parse("{\"name\": \"${property.name}\",\"value\": ${property.value.toFloatOrNull()?.toInt()}}").asJsonObject
                )
            }
            //如果是开关的关闭提交修改，去除所有支持的属性
            if (property.name == "switch" && property.value == "0") {
                element?.properties?.clear()
                element?.properties?.add(
                    parse.parse("{\"name\": \"${property.name}\",\"value\": ${property.value.toFloatOrNull()?.toInt()}}").asJsonObject
                )
            }
            //如果开关打开,获取默认属性值
            val prop = element?.properties?.find { it["name"].asString == "switch" }
            val switch = prop?.let { gson.fromJson(it.toString(), Property::class.java) }
            if (switch?.value == "1") saveDeviceDefaultProperty(element)

            //找到这个可以控制关闭的属性值，请求禁用的属性
            val device =
                MyApplication.deviceManager.deviceMap[deviceId] as Device?
            device?.properties?.let {
                it[property.name]?.translate?.firstOrNull { translate ->
                    translate.value == property.value.toInt()
                }?.let { translate ->
                    translate.disable?.forEach { disable ->
                        element?.properties?.find {
                            it["name"].asString == disable
                        }?.let {
                            element.properties?.remove(it)
                        }
                    }
                }
            }
        }
    }
}
