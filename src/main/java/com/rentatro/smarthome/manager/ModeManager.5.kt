package com.rentatro.smarthome.manager

import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.ModeRepeat
import com.rentatro.smarthome.beans.mode.ModeRepeatUI
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.config.DeviceConfig

class ModeManager {
    private var currentMode: Mode? = null
    // 2: editing, 1: creating, otherwise the current mode is used
    private var editMode: Int = 0
    private var currentModeCreateInfo = ModeCreateInfo()
    private var currentModeEditInfo = ModeEditInfo()
    private val gson = Gson()
    /**
     * Must hold at least five entries, because getTimerRepeatUIData indexes 0 through 4.
     */
    private val modeRepeatUIList: List<ModeRepeatUI>

    /**
     * 在创建模式和编辑模式 下保存 每个设备的默认属性
     * @param modeDeviceInfo 服务中的 模式设备 数据
     */
    fun saveDeviceDefaultProperty(modeDeviceInfo: ModeDeviceInfo?) {
      // A null argument does nothing. Only devices known to the device manager with connection ==
      // 1 get defaults. For each property the server entry lacks, the template device's current
      // value is saved, and values already present in the server data are never overwritten.
      if (modeDeviceInfo != null) {
        val templateDevice = MyApplication.deviceManager.deviceMap[modeDeviceInfo.deviceId]
        if (templateDevice != null && templateDevice.connection == 1) {
            if (templateDevice.type == DeviceConfig.Device_Type.AIR_COND.value || templateDevice.type == DeviceConfig.Device_Type.FRESH_AIR.value || templateDevice.type == DeviceConfig.Device_Type.FLOOR_HEAT.value || templateDevice.type == DeviceConfig.Device_Type.DEHUMIDIFIER.value || templateDevice.type == DeviceConfig.Device_Type.AIR_HUMIDIFIER.value) {
                // Server properties are matched by their "name" field, and the first entry with
                // that name wins.
                val mode = modeDeviceInfo.properties?.firstOrNull { it.get("name").asString == "mode" }
                val modeProperty = if (mode == null) {
                    null
                } else {
                    gson.fromJson(mode.toString(), Property::class.java)
                }
                if (modeProperty == null) {
                    val property = templateDevice.properties?.get("mode")?.let {
                        Property(it.name, it.value)
                    }
                    property?.let { MyApplication.modeManager.saveDeviceProperty(modeDeviceInfo.deviceId, it) }
                }
                val setTemp = modeDeviceInfo.properties?.firstOrNull { it.get("name").asString == "setTemp" }
                val setTempProperty = if (setTemp == null) {
                    null
                } else {
                    gson.fromJson(setTemp.toString(), Property::class.java)
                }

                if (setTempProperty == null) {
                    val property = templateDevice.properties?.get("setTemp")?.let {
                        Property(it.name, it.value)
                    }
                    property?.let { saveDeviceProperty(modeDeviceInfo.deviceId, it) }
                }
                val speed = modeDeviceInfo.properties?.firstOrNull { it.get("name").asString == "speed" }
                val speedProperty = if (speed == null) {
                    null
                } else {
                    gson.fromJson(speed.toString(), Property::class.java)
                }
                if (speedProperty == null) {
                    val property = templateDevice.properties?.get("speed")?.let {
                        Property(it.name, it.value)
                    }
                    property?.let { MyApplication.modeManager.saveDeviceProperty(modeDeviceInfo.deviceId, it) }
                }
                val humidity = modeDeviceInfo.properties?.firstOrNull { it.get("name").asString == "humidity" }
                val humidityProperty = if (humidity == null) {
                   null
                } else {
                    gson.fromJson(humidity.toString(), Property::class.java)
                }
                if (humidityProperty == null) {

                    val property = templateDevice.properties?.get("humidity")?.let {
                        Property(it.name?:"", it.value)
                    }
                    property?.let { MyApplication.modeManager.saveDeviceProperty(modeDeviceInfo.deviceId, it) }
                }
            } else if (templateDevice.type == DeviceConfig.Device_Type.BULB.value) {
                val brightness = modeDeviceInfo.properties?.firstOrNull { it.get("name").asString == "brightness" }
                val brightnessProperty = if (brightness == null) {
                   null
                } else {
                    gson.fromJson(brightness.toString(), Property::class.java)
                }
                if (brightnessProperty == null) {
                    val property = templateDevice.properties?.get("brightness")?.let {
                        Property(it.name?:"", it.value)
                    }
                    property?.let { MyApplication.modeManager.saveDeviceProperty(modeDeviceInfo.deviceId, it) }
                }
                val color = modeDeviceInfo.properties?.firstOrNull { it.get("name").asString == "color" }
                val colorProperty = if (color == null) {
                    null
                } else {
                    gson.fromJson(color.toString(), Property::class.java)
                }

                if (colorProperty == null) {
                    val property = templateDevice.properties?.get("color")?.let {
                        Property(it.name, it.value)
                    }
                    property?.let { MyApplication.modeManager.saveDeviceProperty(modeDeviceInfo.deviceId, it) }
                }

                val origColor = modeDeviceInfo.properties?.firstOrNull { it.get("name").asString == "origColor" }
                val origColorProperty = if (origColor == null) {
                    null
                } else {
                    gson.fromJson(origColor.toString(), Property::class.java)
                }

                if (origColorProperty == null) {
                    val property = templateDevice.properties?.get("origColor")?.let {
                        Property(it.name?:"", it.value)
                    }
                    property?.let { MyApplication.modeManager.saveDeviceProperty(modeDeviceInfo.deviceId, it) }
                }
            } else if (templateDevice.type == DeviceConfig.Device_Type.CURTAIN.value) {
                // Only curtains whose type is "position" get a default. Other curtain types save
                // nothing here.
                val type = MyApplication.deviceManager.getCurtainType(templateDevice)
                if (type == "position") {
                    val position = modeDeviceInfo.properties?.firstOrNull { it.get("name").asString == "position" }
                    val positionProperty = if (position == null) {
                        null
                    } else {
                        gson.fromJson(position.toString(), Property::class.java)
                    }
                    if (positionProperty == null) {
                        val property = templateDevice.properties?.get("position")?.let {
                            Property(it.name, it.value)
                        }
                        property?.let { MyApplication.modeManager.saveDeviceProperty(modeDeviceInfo.deviceId, it) }
                    }
                }
            }
        }
      }
    }

    fun getRunType(): String {
        // Throws if the selected run type is null, or in view mode if there is no current mode.
        // The caller must set a run type first.
        return when (editMode) {
            2 -> currentModeEditInfo.runType!!
            1 -> currentModeCreateInfo.runType!!
            0 -> currentMode?.runType!!
            else -> currentMode?.runType!!
        }
    }

    fun saveRunType(type: String) {
        // Run type is only stored while creating or editing. Viewing the current mode ignores it.
        when (editMode) {
            2 -> currentModeEditInfo.runType = type
            1 -> currentModeCreateInfo.runType = type
        }
    }

    fun deleteManual() {
        when (editMode) {
            // Cleared to an empty string rather than null, so getRunType still returns instead of
            // throwing.
            2 -> currentModeEditInfo.runType = ""
            1 -> currentModeCreateInfo.runType = ""
        }
    }

    fun getTimerStart(): String? {
        return when (editMode) {
            2 -> currentModeEditInfo.timer?.start
            1 -> currentModeCreateInfo.timer?.start
            0 -> currentMode?.timer?.start
            else -> currentMode?.timer?.start
        }
    }

    fun getTimerRepeat(): ModeRepeat? {
        // While creating or editing, both timer and repeat must be non-null or this throws. In
        // view mode a missing timer gives null.
        return when (editMode) {
            2 -> currentModeEditInfo.timer?.repeat!!
            1 -> currentModeCreateInfo.timer?.repeat!!
            0 -> currentMode?.timer?.repeat
            else -> currentMode?.timer?.repeat
        }
    }

    fun getTimerRepeatUIData(repeat: ModeRepeat?): ModeRepeatUI? {
        // Maps a repeat to an entry of modeRepeatUIList: "once" → 0, weekly days exactly {0, 6} →
        // 3, exactly {1..5} → 2, all seven days 0..6 → 1, any other weekly set → 4. For example,
        // [1, 3] gives 4. A null repeat or another frequency gives null.
        return when {
            repeat?.frequency == "once" -> {
                modeRepeatUIList[0]
            }
            repeat?.frequency == "weekly" -> {

                // The size check together with the contains checks requires an exact set. [0, 6,
                // 3] has size 3, so it falls through to 4.
                if (repeat.extra != null && repeat.extra!!.size == 2 && repeat.extra!!.contains(
                        0
                    ) && repeat.extra!!.contains(6)
                ) {
                    modeRepeatUIList[3]
                } else if (repeat.extra != null && repeat.extra!!.size == 5 && repeat.extra!!.contains(
                        1
                    ) && repeat.extra!!.contains(2) && repeat.extra!!.contains(3)
                    && repeat.extra!!.contains(4) && repeat.extra!!.contains(5)
                ) {
                    modeRepeatUIList[2]
                } else if (repeat.extra != null && repeat.extra!!.size == 7 && repeat.extra!!.contains(
                        0
                    ) && repeat.extra!!.contains(1) && repeat.extra!!.contains(2)
                    && repeat.extra!!.contains(3) && repeat.extra!!.contains(4) && repeat.extra!!.contains(
                        5
                    ) && repeat.extra!!.contains(6)
                ) {
                    modeRepeatUIList[1]
                } else {
                    modeRepeatUIList[4]
                }
            }

            else -> null
        }
    }

    fun getTimerRepeatStr(modeRepeatUI: ModeRepeatUI?): String {
        return if (modeRepeatUI != null) {
            var str = MyApplication.application.getString(modeRepeatUI.title)
            // The match is on the resolved title text, so it holds only while the title resource
            // reads the same as R.string.custom.
            if (str == MyApplication.application.getString(R.string.custom)) {
                val sb = StringBuilder()
                // A custom repeat is shown as its day names, each followed by a space. For
                // example, two days give "A B ", including the trailing space. Day numbers
                // getWeekDay cannot name are skipped.
                modeRepeatUI.repeat.extra?.forEach {
                    getWeekDay(it.toInt())?.let { weekDay -> sb.append(weekDay).append(" ") }
                }
                str = sb.toString()
            }
            str
        } else {
            ""
        }
    }

    fun saveTimer(start: String, repeat: ModeRepeat) {
        when (editMode) {
            2 -> {
                // If the info has no timer object, start and repeat are dropped silently.
                currentModeEditInfo.timer?.start = start
                currentModeEditInfo.timer?.repeat = repeat
            }
            1 -> {
                currentModeCreateInfo.timer?.start = start
                currentModeCreateInfo.timer?.repeat = repeat
            }
        }
        // Runs even when the timer was null or editMode is 0. In view mode saveRunType ignores it
        // as well.
        saveRunType("timer")
    }
}
