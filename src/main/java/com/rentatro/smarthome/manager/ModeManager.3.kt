package com.rentatro.smarthome.manager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.template.Device

class ModeManager(){
    /**
     * Only the first entry of ops is read or written in every mode, and an empty ops list throws
     * on get(0).
     */
    private  var currentMode: Mode? = null
    /**
     * 0 reads currentMode and ignores writes, 1 works on currentModeCreateInfo and 2 on
     * currentModeEditInfo.
     */
    private var editMode: Int = 0
    private var currentModeCreateInfo = ModeCreateInfo()
    private var currentModeEditInfo = ModeEditInfo()
    private val parse = JsonParser()

    private val gson = Gson()

    /**
     * 获取设备红外状态
     */
   fun getInfraredStatus(device: Device): Int? {
        // Stays null when the device has no "guard" property, or when editMode is not 0, 1 or 2.
        var guard: Int? = null
        when(editMode){
            0->{
                currentMode?.ops?.get(0)?.devices
                    ?.find { it.deviceId == device._id }
                    ?.properties?.find { it.get("name").asString == "guard" }?.let {
                        guard =  it.get("value")?.asInt
                    }
            }
            1->{
                currentModeCreateInfo.ops?.get(0)?.devices
                    ?.find { it.deviceId == device._id }
                    ?.properties?.find {  it.get("name").asString == "guard"}?.let {
                        guard = it.get("value")?.asInt
                    }
            }

            2->{
                currentModeEditInfo.ops?.get(0)?.devices
                    ?.find { it.deviceId == device._id }
                    ?.properties?.find {  it.get("name").asString == "guard"}?.let {
                        guard = it.get("value")?.asInt
                        }

            }
        }
        return guard
    }

    /**
     * 保存红外状态
     */
    fun saveInfraredStatus(device: Device?,statusValue:Int?) {
        if (device == null) return
        when (editMode) {
            // Mode 0 is read-only, so the status is dropped.
            0 -> { }

            1 -> {
                val targetDevice = currentModeCreateInfo.ops?.get(0)?.devices?.find { device._id == it.deviceId }
               // A null status removes the whole device entry, not just its guard property.
               if (statusValue ==null){//关闭红外
                   targetDevice?.let {
                       currentModeCreateInfo.ops?.get(0)?.devices?.remove(it)
                   }
                   return
               }

                // A device without an entry is added with guard as its only property, e.g. status
                // 1 gives {"name": "guard", "value": 1}.
                if (targetDevice==null){//红外设备不存在，状态为开启
                    currentModeCreateInfo.ops?.get(0)?.devices?.add(
                        ModeDeviceInfo(
                            deviceId = device._id,
                            properties = mutableListOf(parse.parse("{\"name\": \"guard\",\"value\": $statusValue}").asJsonObject)
                        )
                    )

                }else{//红外设备存在，修改状态
                    val guardProperty =
                        targetDevice.properties?.find { it.get("name").asString == "guard" }
                    // With no guard property, toString gives "null" and Gson returns null, so a
                    // new Property is built instead.
                    val updateGuardProperty = gson.fromJson(guardProperty.toString(), Property::class.java)?:Property(name = "guard", value = statusValue.toString())
                    // The value is stored as text, so 1 becomes "1".
                    updateGuardProperty.value = statusValue.toString()
                    saveDeviceProperty(targetDevice.deviceId,updateGuardProperty)
                }
            }

            2 -> {
                val targetDevice = currentModeEditInfo.ops?.get(0)?.devices?.find { device._id == it.deviceId }
                if (statusValue ==null) {
                    targetDevice?.let {
                        currentModeEditInfo.ops?.get(0)?.devices?.remove(it)
                    }
                    return
                }
                if (targetDevice == null) {//红外设备不存在，状态为开启
                    currentModeEditInfo.ops?.get(0)?.devices?.add(
                        ModeDeviceInfo(
                            deviceId = device._id,
                            properties = mutableListOf(parse.parse("{\"name\": \"guard\",\"value\": $statusValue}").asJsonObject)
                        )
                    )
                } else {//红外设备存在，修改状态
                    val guardProperty =
                        targetDevice.properties?.find { it.get("name").asString == "guard" }
                    val updateGuardProperty = gson.fromJson(guardProperty.toString(), Property::class.java) ?: Property(
                        name = "guard",
                        value = statusValue.toString()
                    )
                    updateGuardProperty.value = statusValue.toString()
                    saveDeviceProperty(targetDevice.deviceId, updateGuardProperty)
                }
            }

            else -> return
        }
    }

    /**
     * 获取设备属性
     */
    fun getDeviceProperty(deviceId: String, propName: String): Property? {
        var property: Property? = null
        // Unlike getInfraredStatus, any mode other than 1 and 2 falls back to currentMode.
        when(editMode){
            1->{
                currentModeCreateInfo.ops?.get(0)?.devices
                    ?.find { it.deviceId == deviceId }
                    ?.properties?.find {  it.get("name").asString == propName}?.let {
                        property = gson.fromJson(it.toString(), Property::class.java)
                    }
            }

            2->{
                currentModeEditInfo.ops?.get(0)?.devices
                    ?.find { it.deviceId == deviceId }
                    ?.properties?.find {  it.get("name").asString == propName}?.let {
                        property = gson.fromJson(it.toString(), Property::class.java)
                    }
            }
            else->{
                currentMode?.ops?.get(0)?.devices
                    ?.find { it.deviceId == deviceId }
                    ?.properties?.find { it.get("name").asString == propName }?.let {
                        property = gson.fromJson(it.toString(), Property::class.java)
                    }
            }
        }
        return property
    }

    /**
     * 保存设备属性
     */
    fun saveDevicePropertys(deviceId: String, propertys: MutableList<JsonObject>){
        when(editMode){
            0->{
            }
            1->{
                val targetDevice = currentModeCreateInfo.ops?.get(0)?.devices?.find { deviceId == it.deviceId }
                // Replaces the device's whole property list with the caller's list object, and
                // does nothing when the device has no entry.
                targetDevice?.properties = propertys
            }

            2->{
                val targetDevice = currentModeEditInfo.ops?.get(0)?.devices?.find { deviceId == it.deviceId }
                targetDevice?.properties =propertys
            }
        }
    }

}
