package com.rentatro.smarthome.manager

import com.google.gson.JsonParser
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.home.Floor
import com.rentatro.smarthome.beans.home.Room
import com.rentatro.smarthome.beans.mode.InputDeviceCategory
import com.rentatro.smarthome.beans.mode.InputDeviceWithCheckedStatus
import com.rentatro.smarthome.beans.mode.InputProperty
import com.rentatro.smarthome.beans.mode.InputRoomCategory
import com.rentatro.smarthome.beans.mode.InputRoomState
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.mode.InputDevicePropRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Keeps the per-room device input lists for modes, edits the property thresholds
// of a mode input, and builds the selectable value range of a device property.
class ModeManager(val inputDeviceOfRoomStateList: MutableList<InputRoomState>) {

    private var currentModeCreateInfo = ModeCreateInfo()
    private var currentModeEditInfo = ModeEditInfo()
    private val parse = JsonParser()

    // 1 = creating a mode, 2 = editing a mode
    private var editMode = 0

    /**
     * [modeInput] 为对应的设备房间输入条件
     * [property] 为设备状态条件输入的发生改变的属性
     */
    fun saveModeInputOfDeviceStateProperty(modeInput: ModeInput, property: InputProperty) {
        val deviceProperties = modeInput.properties
        // Acts as a toggle: an entry with the same property, whole-number threshold and condition
        // is removed, otherwise a new one is added, so two identical calls cancel out.
        val targetProperty = deviceProperties.find {
            it.get("property").asString == property.property
                    && it.get("threshold").asInt == property.threshold.toInt()
                    && it.get("condition").asString == property.condition
        }
        if (targetProperty == null) {
            // The threshold is parsed as a float and truncated, so "25.0" is stored as 25.
            deviceProperties.add(
                parse.parse(
                    "{\"property\": \"${property.property}\"," +
                            "\"threshold\": ${property.threshold.toFloatOrNull()?.toInt()}," +
                            "\"condition\": \"${property.condition}\"}"
                ).asJsonObject
            )
        } else {
            deviceProperties.remove(targetProperty)
        }
    }

    /**
     * When editMode is neither 1 nor 2, nothing is removed.
     */
    fun deleteModeInputOfDeviceState(modeInput: ModeInput) {
        if (editMode == 2) {
            currentModeEditInfo.condition?.inputs?.remove(modeInput)
        } else if (editMode == 1) {
            currentModeCreateInfo.condition?.inputs?.remove(modeInput)
        }
    }

    /**
     * A null propName collects devices for all four room-state types; otherwise only the given
     * type is collected.
     */
    fun getInputDeviceOfRoomState(propName: String? = null, callback: (List<InputRoomState>) -> Unit) {
        //查找所有房间里含有的设备
        GlobalScope.launch(Dispatchers.Default) {
            // The shared lists are reused, so they are cleared first; otherwise repeated calls
            // would add the same floors and rooms again.
            inputDeviceOfRoomStateList.forEach { it.inputDeviceCategoryList.clear() }

            MyApplication.homeManager.homeData?.floors?.forEach { floor ->
                floor.rooms?.forEach { room ->
                    room.devices?.forEach { mac ->
                        val device = MyApplication.deviceManager.deviceMap[mac]
                        if (device != null && propName != null) {
                            addInputDeviceOfRoomState(floor, room, device, propName)
                        } else if (device != null) {
                            addInputDeviceOfRoomState(floor, room, device, "roomTemp")
                            addInputDeviceOfRoomState(floor, room, device, "humidityState")
                            addInputDeviceOfRoomState(floor, room, device, "pm2dot5")
                            addInputDeviceOfRoomState(floor, room, device, "co2")
                        }
                    }
                }
            }

            // Runs on a Dispatchers.Default thread, not the main thread, so UI work inside the
            // callback must switch threads itself.
            callback(inputDeviceOfRoomStateList)
        }
    }

    private fun addInputDeviceOfRoomState(floor: Floor, room: Room, device: Device, propName: String) {
        // Only types already present in inputDeviceOfRoomStateList are filled; any other type is
        // silently skipped.
        val inputRoomState = inputDeviceOfRoomStateList.find { it.type == propName }
        if (inputRoomState != null && checkInputDeviceOfRoomState(device, propName)) {
            // Floors are matched by floorIndex as a string, because that is how floorId is stored.
            var inputDeviceCategory = inputRoomState.inputDeviceCategoryList.find { it.floorId == floor.floorIndex.toString() }
            if (inputDeviceCategory == null) {
                inputDeviceCategory = InputDeviceCategory(floor.floorIndex.toString(), floor.name, mutableListOf())
                inputRoomState.inputDeviceCategoryList.add(inputDeviceCategory)
            }
            var inputRoomCategory = inputDeviceCategory.rooms.find { it.roomId == room._id }
            if (inputRoomCategory == null) {
                inputRoomCategory = InputRoomCategory(room._id, room.name, mutableListOf())
                inputDeviceCategory.rooms.add(inputRoomCategory)
            }
            // Keyed by device id, so a device listed twice in one room appears once; new entries
            // start unchecked with no properties.
            val inputDeviceWithCheckedStatus = inputRoomCategory.devices.find { it.device.deviceId == device._id }
            if (inputDeviceWithCheckedStatus == null) {
                inputRoomCategory.devices.add(
                    InputDeviceWithCheckedStatus(
                        false,
                        ModeInput(device._id, "roomState", mutableListOf())
                    )
                )
            }
        }
    }

    private fun checkInputDeviceOfRoomState(device: Device, propName: String): Boolean {
        // Devices with null or empty abilities never qualify as inputs.
        if (device.abilities.isNullOrEmpty()) return false
        return when (propName) {
            "roomTemp" -> {
                device.abilities.contains("temperature")
            }
            "humidityState" -> {
                device.abilities.contains("humidity")
            }
            "pm2dot5" -> {
                device.abilities.contains("pm2dot5")
            }
            "co2" -> {
                device.abilities.contains("co2")
            }
            else -> false
        }
    }

    fun getDevicePropPickedValue(deviceId: String, propName: String): InputDevicePropRange {
        val device = MyApplication.deviceManager.deviceMap[deviceId]
        val deviceProperty = device?.properties?.get(propName)

        var defMinValue = 0
        var defMaxValue = 0
        // This unit is kept for roomTemp and for any unknown propName, whose default range is
        // 0..0.
        var defUnitId = R.string.temp_unit
        var defInterval = 1

        when(propName) {
            "pm2dot5" -> {
                defMinValue = 0
                defMaxValue = 500
                defUnitId = R.string.pm2dot5_unit
            }
            "roomTemp" -> {
                defMinValue = -10
                defMaxValue = 50
            }
            "co2" -> {
                defMinValue = 100
                defMaxValue = 2000
                defUnitId = R.string.co2_unit
                defInterval = 100
            }
            "humidityState" -> {
                defMinValue = 0
                defMaxValue = 100
                defUnitId = R.string.hum_unit
            }
        }

        // The device's own min/max are clamped into the default range. For co2, a device reporting
        // 0..5000 gives 100..2000 in steps of 100, which is 20 values.
        val minValue = deviceProperty?.min?.toInt() ?: defMinValue
        val pickedMin = if (minValue >= defMinValue) minValue else defMinValue
        val maxValue = deviceProperty?.max?.toInt() ?: defMaxValue
        val pickedMax = if (maxValue <= defMaxValue) maxValue else defMaxValue

        val pickedValues = mutableListOf<String>()
        // If pickedMin ends up above pickedMax, the range is empty and pickedValues stays empty.
        for (i in pickedMin..pickedMax step defInterval) {
            pickedValues.add(i.toString())
        }

        return InputDevicePropRange(
            maxValue = pickedMax,
            minValue = pickedMin,
            unitId = defUnitId,
            interval = defInterval,
            pickedValues = pickedValues
        )
    }
}
