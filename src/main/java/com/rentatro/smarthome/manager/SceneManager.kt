/*
 * Keeps the in-memory state for scenes: the list loaded from the server, and the one scene being
 * viewed, created or edited. `editMode` decides which object the getters and setters touch:
 * `currentMode` for VIEW, `currentSceneCreateInfo` for CREATE and `currentSceneEditInfo` for EDIT.
 * A caller sets `editMode` and prepares the draft with `initSceneCreateInfo` or
 * `initSceneEditInfo` before using the getters, many of which use `!!`. Device settings are stored
 * only in the first `ops` entry, as lists of JsonObjects with a name and an integer value built
 * from text. `initData`, the device-list builders and several save methods run on GlobalScope
 * coroutines and call back on that background thread.
 */
package com.rentatro.smarthome.manager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.DeviceCategory
import com.rentatro.smarthome.beans.mode.DeviceWithCheckedStatus
import com.rentatro.smarthome.beans.scene.Mode
import com.rentatro.smarthome.beans.scene.ModeRepeat
import com.rentatro.smarthome.beans.scene.Property
import com.rentatro.smarthome.beans.mode.RoomDetail
import com.rentatro.smarthome.beans.scene.SceneIcon
import com.rentatro.smarthome.beans.scene.SceneIcon2
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.scene.server.ModeOptionInfo
import com.rentatro.smarthome.beans.scene.server.ModeTimerInfo
import com.rentatro.smarthome.beans.scene.server.SceneCreateInfo
import com.rentatro.smarthome.beans.scene.server.SceneEditInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.customview.sectionlist.SectionListItem
import com.rentatro.smarthome.util.TimeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * `getIcon` reads `mIconList` through `MyApplication.sceneManager`, so the app holds an instance
 * of this class there.
 */
class SceneManager {

    /**
     * The scene opened for viewing. VIEW-mode reads use it, and `initSceneEditInfo` copies from
     * it.
     */
    var currentMode: Mode? = null

    /**
     * Set only by `setHomeScene`, from the first and second entries of `mModeList`.
     */
    var homeScene1: Mode? = null
    var homeScene2: Mode? = null
    /**
     * Keyed by mode `_id` in `initData`. A repeated id overwrites the earlier mode here, while
     * `modeIdList` keeps both copies of the id.
     */
    var modeMap = mutableMapOf<String, Mode>()
    /**
     * `initData` points this at the caller's list; it is not a copy.
     */
    var mModeList = mutableListOf<Mode>()
    var modeIdList = mutableListOf<String>()

    /**
     * Holds VIEW, CREATE or EDIT. Any other value sends the getters to their fallback branches and
     * makes the save methods do nothing.
     */
    var editMode = 0

    /**
     * The same instance is reused. `initSceneCreateInfo` overwrites its fields rather than
     * replacing it, so every holder of this reference sees the reset.
     */
    var currentSceneCreateInfo = SceneCreateInfo()
    var currentSceneEditInfo = SceneEditInfo()
    /**
     * Turns the hand-built JSON strings below into JsonObjects. Names are inserted into those
     * strings without escaping.
     */
    val parse = JsonParser()
    val gson = Gson()

    // Names of the device properties that are carried into a scene by default
    val deviceDefaultProperties: Array<String> by lazy {
        // Loaded on first use by `transformProperty`, so the application resources must be ready
        // by then.
        MyApplication.application.resources.getStringArray(R.array.device_default_property)
    }

    companion object {
        /**
         * Values for `editMode`. VIEW is read-only: the save methods ignore it.
         */
        const val VIEW = 0
        const val CREATE = 1
        const val EDIT = 2
    }

    /**
     * Keys 0 to 6. `getWeekDay` returns null for any other number.
     */
    val weekDays = mutableMapOf<Int, String>(
        0 to "周日",
        1 to "周一",
        2 to "周二",
        3 to "周三",
        4 to "周四",
        5 to "周五",
        6 to "周六"
    )

    fun getWeekDay(day: Int): String? {
        return weekDays[day]
    }

    /**
     * Resets the create draft to defaults. `homeId` and `serial` stay null when no home data is
     * loaded. The timer starts disabled (0). A single default `ModeOptionInfo` is added so that
     * every later `ops?.get(0)` finds an entry.
     */
    fun initSceneCreateInfo(): SceneCreateInfo {
        currentSceneCreateInfo.name = MyApplication.application.getString(R.string.custom_scene_name)
        currentSceneCreateInfo.homeId = MyApplication.homeManager.homeData?.home?.homeId
        currentSceneCreateInfo.serial = MyApplication.homeManager.homeData?.home?.hubSN
        currentSceneCreateInfo.iconUrl = "scene_default"
        currentSceneCreateInfo.shared = false
        currentSceneCreateInfo.timer =
            ModeTimerInfo(0, repeat = ModeRepeat())
        currentSceneCreateInfo.ops = mutableListOf<ModeOptionInfo>(
            ModeOptionInfo()
        )
        return currentSceneCreateInfo
    }

    /**
     * Needs `currentMode` set first. Timer fields missing on the mode get defaults: enabled
     * becomes 0, duration -1, delay 0, frequency "once" and until "-1". For example, a mode whose
     * timer has `enabled = true` and no repeat gives enabled 1 with a repeat of ("once", null,
     * "-1").
     */
    fun initSceneEditInfo(): SceneEditInfo {
        currentSceneEditInfo._id = currentMode?._id
        currentSceneEditInfo.name = currentMode?.name
        currentSceneEditInfo.iconUrl = currentMode?.iconUrl
        currentSceneEditInfo.homeId = currentMode?.homeId
        currentSceneEditInfo.serial = MyApplication.homeManager.homeData?.home?.hubSN
        currentSceneEditInfo.shared = currentMode?.shared

        val timerInfo = ModeTimerInfo(
            if (currentMode?.timer?.enabled == true) 1 else 0,
            currentMode?.timer?.start,
            currentMode?.timer?.duration ?: -1,
            currentMode?.timer?.delay ?: 0,
            ModeRepeat(
                currentMode?.timer?.repeat?.frequency ?: "once",
                currentMode?.timer?.repeat?.extra,
                currentMode?.timer?.repeat?.until ?: "-1"
            )
        )
        currentSceneEditInfo.timer = timerInfo
        // Only `ops[0]` is carried over. An empty `ops` list on `currentMode` makes `get(0)` throw
        // IndexOutOfBoundsException.
        val opItem = ModeOptionInfo(
            currentMode?.ops?.get(0)?.start,
            currentMode?.ops?.get(0)?.delay,
            copyOpsDevices(currentMode?.ops?.get(0)?.devices)
        )
        currentSceneEditInfo.ops = mutableListOf<ModeOptionInfo>(
            opItem
        )
        return currentSceneEditInfo
    }

    /**
     * A null list gives an empty result. Each device keeps its id and gets a rebuilt property
     * list.
     */
    fun copyOpsDevices(devices: MutableList<ModeDeviceInfo>?): MutableList<ModeDeviceInfo> {
        val result = mutableListOf<ModeDeviceInfo>()
        devices?.forEach {
            result.add(
                ModeDeviceInfo(
                    it.deviceId,
                    copyOpsDevicesProperty(it.properties)
                )
            )
        }
        return result
    }

    /**
     * Every property must have "name" and "value" keys, or `asString` fails on the missing
     * element. The value is read as text and passed through `toInt`, so a value such as "25.5"
     * throws NumberFormatException.
     */
    fun copyOpsDevicesProperty(properties: MutableList<JsonObject>?): MutableList<JsonObject> {
        val result = mutableListOf<JsonObject>()
        properties?.forEach {
            val name = it["name"].asString
            val value = it["value"].asString
            val property = Property(name, value)
            val property2obj =
                """{"name": "${property.name}","value": ${property.value.toInt()}}"""
            val jsonObject = parse.parse(property2obj).asJsonObject
            result.add(jsonObject)
        }
        return result
    }

    /**
     * EDIT and CREATE read their drafts. VIEW, and any other value, read `currentMode`, and a null
     * mode or name throws NullPointerException through `!!`.
     */
    fun getName(): String {
        return if (editMode == EDIT) {
            currentSceneEditInfo.name!!
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.name!!
        } else {
            currentMode?.name!!
        }
    }

    /**
     * Does nothing in VIEW mode; the viewed mode is never changed here.
     */
    fun saveName(name: String) {
        if (editMode == EDIT) {
            currentSceneEditInfo.name = name
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.name = name
        }
    }

    /**
     * Same mode routing as `saveName`: only the EDIT and CREATE drafts are changed.
     */
    fun saveIconUrl(iconUrl: String) {
        if (editMode == EDIT) {
            currentSceneEditInfo.iconUrl = iconUrl
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.iconUrl = iconUrl
        }
    }

    /**
     * Unlike `getName`, an unknown `editMode` gives false instead of reading `currentMode`. A null
     * `shared` in the selected source throws.
     */
    fun getShare(): Boolean {
        return if (editMode == EDIT) {
            currentSceneEditInfo.shared!!
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.shared!!
        } else if (editMode == VIEW) {
            currentMode?.shared!!
        } else {
            false
        }
    }

    fun saveShare(share: Boolean) {
        if (editMode == EDIT) {
            currentSceneEditInfo.shared = share
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.shared = share
        }
    }

    /**
     * The result is the draft's 1 or 0 flag. VIEW returns 0 even when the viewed mode's timer is
     * enabled.
     */
    fun getTimerEnable(): Int {
        return if (editMode == EDIT) {
            currentSceneEditInfo.timer?.enabled!!
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.timer?.enabled!!
        } else {
            0
        }
    }

    /**
     * Has no effect when the draft has no timer, because of the safe call.
     */
    fun saveTimerEnable(enable: Int) {
        if (editMode == EDIT) {
            currentSceneEditInfo.timer?.enabled = enable
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.timer?.enabled = enable
        }
    }

    /**
     * Returns null outside EDIT and CREATE, and also when the draft has no timer or start.
     */
    fun getTimerStart(): String? {
        return if (editMode == EDIT) {
            currentSceneEditInfo.timer?.start
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.timer?.start
        } else {
            null
        }
    }

    /**
     * In EDIT and CREATE, a missing timer or repeat throws through `!!`. Other modes return null.
     */
    fun getTimerRepeat(): ModeRepeat? {
        return if (editMode == EDIT) {
            currentSceneEditInfo.timer?.repeat!!
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.timer?.repeat!!
        } else {
            null
        }
    }

    /**
     * Saving a time also turns the timer on (enabled = 1). A draft without a timer is left
     * unchanged.
     */
    fun saveTimer(start: String, repeat: ModeRepeat) {
        if (editMode == EDIT) {
            currentSceneEditInfo.timer?.enabled = 1
            currentSceneEditInfo.timer?.start = start
            currentSceneEditInfo.timer?.repeat = repeat
        } else if (editMode == CREATE) {
            currentSceneCreateInfo.timer?.enabled = 1
            currentSceneCreateInfo.timer?.start = start
            currentSceneCreateInfo.timer?.repeat = repeat
        }
    }

    /**
     * Reads the integer "guard" property of the device's entry in `ops[0]`. The result is null
     * when the device is not in the scene or has no guard property. CREATE always returns null,
     * even after a guard value has been stored for that device.
     */
    fun getInfraredStatus(device: Device): Int? {
        if (editMode == EDIT) {
            val deviceInfo =
                currentSceneEditInfo.ops?.get(0)?.devices?.firstOrNull { d -> d.deviceId == device._id }
            // Every property object must carry a "name", or `asString` fails while searching.
            return deviceInfo?.properties?.firstOrNull { p -> p["name"].asString == "guard" }?.get("value")?.asInt
        } else if (editMode == CREATE) {
            return null
        } else if (editMode == VIEW) {
            val deviceInfo =
                currentMode?.ops?.get(0)?.devices?.firstOrNull { d -> d.deviceId == device._id }
            return deviceInfo?.properties?.firstOrNull { p -> p["name"].asString == "guard" }?.get("value")?.asInt
        } else {
            return null
        }
    }

    /**
     * A null `statusValue` removes the device's whole entry from the draft, not just its guard
     * property. Otherwise the device is added with a single guard property, or its existing guard
     * is updated through `saveDeviceProperty`. A null device, or VIEW mode, changes nothing.
     */
    fun saveInfraredStatus(device: Device?, statusValue: Int?) {
        if (device == null) {
            return
        }
        when {
            editMode == EDIT -> {
                val deviceInfo =
                    currentSceneEditInfo.ops?.get(0)?.devices?.firstOrNull { d -> d.deviceId == device._id }
                if (statusValue == null) {
                    if (deviceInfo != null) {
                        currentSceneEditInfo.ops?.get(0)?.devices?.remove(deviceInfo)
                    }
                } else {
                    if (deviceInfo == null) {
                        currentSceneEditInfo.ops?.get(0)?.devices?.add(
                            ModeDeviceInfo(
                                device._id,
                                mutableListOf(
                                    parse.parse("""{"name": "guard","value": ${statusValue}}""").asJsonObject
                                )
                            )
                        )
                    } else {
                        // A Property copy decoded with Gson. Changing it does not touch the stored
                        // JSON until `saveDeviceProperty` writes it back.
                        var guardProperty =
                            deviceInfo.properties?.firstOrNull { p -> p["name"].asString == "guard" }
                                ?.let { gson.fromJson(it.toString(), Property::class.java) }
                        if (guardProperty == null) {
                            guardProperty = Property("guard", statusValue.toString())
                        }
                        guardProperty.value = statusValue.toString()

                        // `saveDeviceProperty` works by list position, so the entry's index is
                        // looked up here. At -1 nothing is written.
                        val position =
                            currentSceneEditInfo.ops?.get(0)?.devices?.indexOf(deviceInfo) ?: -1
                        if (position > -1) {
                            saveDeviceProperty(position, guardProperty)
                        }
                    }
                }
            }
            editMode == CREATE -> {
                val deviceInfo =
                    currentSceneCreateInfo.ops?.get(0)?.devices?.firstOrNull { d -> d.deviceId == device._id }
                if (statusValue == null) {
                    if (deviceInfo != null) {
                        currentSceneCreateInfo.ops?.get(0)?.devices?.remove(deviceInfo)
                    }
                } else {
                    if (deviceInfo == null) {
                        currentSceneCreateInfo.ops?.get(0)?.devices?.add(
                            ModeDeviceInfo(
                                device._id,
                                mutableListOf(
                                    parse.parse("""{"name": "guard","value": ${statusValue}}""").asJsonObject
                                )
                            )
                        )
                    } else {
                        // Same steps as the EDIT branch, applied to the create draft.
                        var guardProperty =
                            deviceInfo.properties?.firstOrNull { p -> p["name"].asString == "guard" }
                                ?.let { gson.fromJson(it.toString(), Property::class.java) }
                        if (guardProperty == null) {
                            guardProperty = Property("guard", statusValue.toString())
                        }
                        guardProperty.value = statusValue.toString()

                        val position =
                            currentSceneCreateInfo.ops?.get(0)?.devices?.indexOf(deviceInfo) ?: -1
                        if (position > -1) {
                            saveDeviceProperty(position, guardProperty)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by callers go straight into the draft or
     * the viewed mode. A null `ops` or `devices` throws; an unknown `editMode` gives a new empty
     * list.
     */
    fun getModeDeviceInfoList(): MutableList<ModeDeviceInfo> {
        return when {
            editMode == EDIT -> {
                currentSceneEditInfo.ops?.get(0)?.devices!!
            }
            editMode == CREATE -> {
                currentSceneCreateInfo.ops?.get(0)?.devices!!
            }
            editMode == VIEW -> {
                currentMode?.ops?.get(0)?.devices!!
            }
            else -> {
                mutableListOf()
            }
        }
    }

    /**
     * Replaces `ops[0].devices` with the map's values in insertion order. The callback runs on a
     * Dispatchers.Default thread after the replacement, and is called even in VIEW mode, when
     * nothing is saved.
     */
    fun saveModeDeviceInfoList(
        selectedModeDeviceMap: LinkedHashMap<String, ModeDeviceInfo>,
        callback: () -> Unit
    ) {
        GlobalScope.launch(Dispatchers.Default) {
            val selecteds = getSelectedList(selectedModeDeviceMap)
            if (editMode == EDIT) {
                currentSceneEditInfo.ops?.get(0)?.devices = selecteds
            } else if (editMode == CREATE) {
                currentSceneCreateInfo.ops?.get(0)?.devices = selecteds
            }
            callback.invoke()
        }

    }

    /**
     * Replaces every property of the device at `position` with the map's values; the map keys are
     * ignored. It runs asynchronously with no callback, so a read made right after this call may
     * still see the old list. A bad position throws inside the coroutine.
     */
    fun saveDeviceProperties(position: Int, sceneProperties: MutableMap<String, Property>) {
        GlobalScope.launch(Dispatchers.Default) {
            if (editMode == EDIT) {
                currentSceneEditInfo.ops?.get(0)?.devices?.get(position)!!.properties =
                    getPropertiesFromMap(sceneProperties)
            } else if (editMode == CREATE) {
                currentSceneCreateInfo.ops?.get(0)?.devices?.get(position)!!.properties =
                    getPropertiesFromMap(sceneProperties)
            }
        }
    }

    /**
     * Updates one property in place, matched by name, or appends it. For example, with properties
     * [switch=0, mode=2] and `speed="3"`, no name matches, `index` stays -1, and `{"name":
     * "speed","value": 3}` is added third. A position outside the list throws
     * IndexOutOfBoundsException; a device with a null properties list is left unchanged.
     */
    fun saveDeviceProperty(position: Int, property: Property) {
        // Stays -1 when no property with the same name exists.
        var index = -1
        if (editMode == EDIT) {
            val deviceInfo = currentSceneEditInfo.ops?.get(0)?.devices?.get(position)
            if (deviceInfo == null) {
                // Reached when the draft has no `ops[0]` or device list.
                throw NullPointerException()
            }
            val properties = deviceInfo.properties
            if (properties != null) {
                for (itemIndex in properties.indices) {
                    val item = properties[itemIndex]
                    if (item["name"].asString == property.name) {
                        index = itemIndex
                        break
                    }
                }
            }
            deviceInfo.properties?.apply {
                val propertyJson =
                    parse.parse("""{"name": "${property.name}","value": ${property.value.toInt()}}""").asJsonObject
                // A property the device does not have yet is appended
                if (index > -1) set(index, propertyJson) else add(propertyJson)
            }
        } else if (editMode == CREATE) {
            // Same steps as the EDIT branch, applied to the create draft.
            val deviceInfo = currentSceneCreateInfo.ops?.get(0)?.devices?.get(position)
            if (deviceInfo == null) {
                throw NullPointerException()
            }
            val properties = deviceInfo.properties
            if (properties != null) {
                for (itemIndex in properties.indices) {
                    val item = properties[itemIndex]
                    if (item["name"].asString == property.name) {
                        index = itemIndex
                        break
                    }
                }
            }
            deviceInfo.properties?.apply {
                val propertyJson =
                    parse.parse("""{"name": "${property.name}","value": ${property.value.toInt()}}""").asJsonObject
                // A property the device does not have yet is appended
                if (index > -1) set(index, propertyJson) else add(propertyJson)
            }
        }
    }

    /**
     * Output order follows the map's iteration order. Each value must parse as an integer.
     */
    private fun getPropertiesFromMap(sceneProperties: MutableMap<String, Property>): MutableList<JsonObject> {
        val properties = mutableListOf<JsonObject>()
        sceneProperties.forEach {
            val property2obj =
                """{"name": "${it.value.name}","value": ${it.value.value.toInt()}}"""
            val jsonObject = parse.parse(property2obj).asJsonObject
            properties.add(jsonObject)
        }
        return properties
    }

    /**
     * Hands the request to the package-level `getModes` on Dispatchers.IO, which takes `homeId`
     * first. Both callbacks are invoked from that function, off the main thread.
     */
    fun getModes(
        userId: String, token: String, homeId: String, successCallback: (MutableList<Mode>)
        -> Unit, errorCallback: (String) -> Unit
    ) {
        GlobalScope.launch(
            Dispatchers.IO, block = { com.rentatro.smarthome.manager.getModes(
                homeId,
                userId, token, successCallback, errorCallback
            ) }
        )
    }

    /**
     * Runs on Dispatchers.Default. It clears the loaded data, then annotates each mode, indexes it
     * by id, stores the list, picks the home scenes, and finally passes the same list to
     * `callback`.
     */
    fun initData(modeList: MutableList<Mode>, callback: (MutableList<Mode>) -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            clear()
            for (i in modeList.indices) {
                // For a failed last run (result not 0), each failing detail's device is looked up
                // in `deviceManager.deviceMap`, and `failedDetails` is filled by device type. The
                // first failure of a type gives the type label, "：" and floor plus room name;
                // later ones append "," and floor plus room. Types missing from `deviceTypeNames`
                // use the miscellaneous label. Detail ids missing from the map are skipped.
                modeList[i].lastRunAck?.apply {
                    if (result != 0) {
                        details?.forEach {
                            if (it.result != 0) {
                                val device = MyApplication.deviceManager.deviceMap[it.deviceId]
                                device?.apply {
                                    if (failedDetails == null) {
                                        failedDetails = mutableMapOf()
                                    }
                                    if (failedDetails!![type] == null) {
                                        failedDetails!![type!!] =
                                            MyApplication.application.getString(
                                                deviceTypeNames[type!!] ?: R.string.miscellaneous
                                            ) + "：" + floorName + roomName
                                    } else {
                                        val oldValue = failedDetails!![type] ?: ""
                                        failedDetails!![type!!] =
                                            oldValue + "," + floorName + roomName
                                    }
                                }
                            }
                        }
                    } else {
                        // A run that succeeded (result 0) clears `failedDetails`.
                        failedDetails = null
                    }
                }
                // A one-time timer whose start, read as a UTC string by `TimeUtil`, is already in
                // the past is marked disabled in the local copy only.
                modeList[i].timer?.apply {
                    if (repeat?.frequency == "once" && !start.isNullOrEmpty() && TimeUtil.getTimestampFromUtcStr(
                            start!!
                        ) < System.currentTimeMillis()
                    ) {
                        enabled = false
                    }
                }
                modeMap[modeList[i]._id] = modeList[i]
                modeIdList.add(modeList[i]._id)
            }
            // Set after the loop, so `setHomeScene` and the callback see the annotated modes.
            mModeList = modeList
            setHomeScene()
            callback.invoke(modeList)
        }
    }

    /**
     * Uses the first two modes in list order. Missing places are set to null, so an empty list
     * clears both.
     */
    fun setHomeScene() {
        if (mModeList.size >= 2) {
            homeScene1 = mModeList[0]
            homeScene2 = mModeList[1]
        } else if (mModeList.size == 1) {
            homeScene1 = mModeList[0]
            homeScene2 = null
        } else {
            homeScene1 = null
            homeScene2 = null
        }
    }

    /**
     * Only the device types listed here appear in the scene device picker
     * (`getDeviceCategoryByRoom`). Their labels head the failure text built in `initData`.
     */
    private val deviceTypeNames = mutableMapOf(
        "air_cond" to R.string.air_cond,
        "fresh_air" to R.string.fresh_air,
        "floor_heat" to R.string.floor_heat,
        "bulb" to R.string.bulb,
        "curtain" to R.string.curtain,
        "dehumidifier" to R.string.dehumidifier,
        "speaker" to R.string.speaker,
        "miscellaneous" to R.string.miscellaneous
    )

    /**
     * Delegates to the package-level `getDeviceGroup` on Dispatchers.Default, and the callback
     * runs from there.
     */
    fun getDeviceGroup(
        modeDeviceInfoList: MutableList<ModeDeviceInfo>,
        callback: (MutableList<SectionListItem>) -> Unit
    ) {
        GlobalScope.launch(
            Dispatchers.Default,
            block = { com.rentatro.smarthome.manager.getDeviceGroup(modeDeviceInfoList, callback) }
        )
    }

    /**
     * Keeps the map's values in insertion order and drops the keys. An empty map gives an empty
     * list.
     */
    fun getSelectedList(selectedMap: LinkedHashMap<String, ModeDeviceInfo>)
            : MutableList<ModeDeviceInfo> {
        val selecteds = mutableListOf<ModeDeviceInfo>()
        val selectedLists = selectedMap.toList()
        selectedLists.forEach {
            selecteds.add(it.second)
        }
        return selecteds
    }

    /**
     * Builds a floor → room → device tree from the home data, keeping only devices found in
     * `deviceMap` whose type is in `deviceTypeNames`. Devices already in the current scene come
     * back checked with their scene settings. Others come back unchecked with default properties.
     * Rooms with no matching devices still appear with empty lists, and missing home data gives an
     * empty result. The callback runs on a Dispatchers.Default thread.
     */
    fun getDeviceCategoryByRoom(callback: (MutableList<DeviceCategory>) -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            val deviceCategoryList = mutableListOf<DeviceCategory>()
            MyApplication.homeManager.homeData?.floors?.let { floors ->
                for (floor in floors) {
                    val roomList = mutableListOf<RoomDetail>()
                    floor.rooms?.forEach { room ->
                        val deviceWithStatusList = mutableListOf<DeviceWithCheckedStatus>()
                        room.devices?.let { devs ->
                            devs.forEach { deviceId ->
                                val device = MyApplication.deviceManager.deviceMap[deviceId]
                                device?.apply {
                                    if (deviceTypeNames.containsKey(type)) {
                                        // Reads through `getModeDeviceInfoList`, so the result
                                        // depends on `editMode`, and a missing `ops` or `devices`
                                        // list throws here.
                                        val deviceInfo = getModeDeviceInfoList().firstOrNull { d ->
                                            d.deviceId == deviceId
                                        }
                                        if (deviceInfo != null) {
                                            deviceWithStatusList.add(
                                                DeviceWithCheckedStatus(
                                                    true,
                                                    deviceInfo
                                                )
                                            )
                                        } else {
                                            deviceWithStatusList.add(
                                                DeviceWithCheckedStatus(
                                                    false,
                                                    ModeDeviceInfo(
                                                        deviceId,
                                                        getDeviceDefaultProperties(device)
                                                    )
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        roomList.add(
                            RoomDetail(
                                room.name,
                                deviceWithStatusList
                            )
                        )
                    }
                    deviceCategoryList.add(
                        DeviceCategory(
                            floor.name,
                            roomList
                        )
                    )
                }
            }
            callback.invoke(deviceCategoryList)
        }
    }

    /**
     * Turns the device's current property values into scene JSON, keeping only properties that
     * `transformProperty` accepts.
     */
    private fun getDeviceDefaultProperties(device: Device): MutableList<JsonObject> {
        val properties = mutableListOf<JsonObject>()
        // A curtain without a position property is controlled through "operate"
        val position = device.properties?.get("position")
        // True only for a curtain with no "position" property. Only then is "operate" carried into
        // the scene.
        val isAddOperate = device.type == DeviceConfig.Device_Type.CURTAIN.value && position == null
        device.properties?.forEach {
            transformProperty(it.value, isAddOperate)?.apply {
                properties.add(this)
            }
        }
        return properties
    }

    /**
     * Returns null for names missing from `deviceDefaultProperties` or not handled by the `when`,
     * and for "operate" unless `isAddOperate` is set. For example, "mode" with value "2" gives
     * `{"name": "mode","value": 2}`. A null value throws through `!!`, and a non-integer value
     * throws NumberFormatException.
     */
    private fun transformProperty(
        property: com.rentatro.smarthome.beans.template.Property,
        isAddOperate: Boolean
    ): JsonObject? {
        // Empty means "leave this property out".
        var property2JsonString = ""
        if (deviceDefaultProperties.contains(property.name)) {
            when (property.name) {
                "switch" -> property2JsonString =
                    """{"name": "switch","value": ${property.value!!.toInt()}}"""
                "mode" -> property2JsonString =
                    """{"name": "mode","value": ${property.value!!.toInt()}}"""
                "speed" -> property2JsonString =
                    """{"name": "speed","value": ${property.value!!.toInt()}}"""
                "position" -> property2JsonString =
                    """{"name": "position","value": ${property.value!!.toInt()}}"""
                "operate" -> property2JsonString =
                    if (isAddOperate) {
                        """{"name": "operate","value": ${property.value!!.toInt()}}"""
                    } else {
                        ""
                    }
                "setTemp" -> property2JsonString =
                    """{"name": "setTemp","value": ${property.value!!.toInt()}}"""
            }
        }
        return if (property2JsonString.isNotEmpty()) {
            parse.parse(property2JsonString).asJsonObject
        } else {
            null
        }
    }

    /**
     * For example, "car_2" gives `scene_car_2`. A null or empty name, "scene_default",
     * "scene_default_icon" or a name not in `mIconList` all give the default drawable.
     */
    fun getIcon(iconUrl: String?): Int {
        if (iconUrl.isNullOrEmpty() || iconUrl == "scene_default" || iconUrl == "scene_default_icon") {
            return R.drawable.scene_default_icon
        } else {
            val icon = MyApplication.sceneManager.mIconList.firstOrNull { it.name == iconUrl }
            if (icon != null) {
                return icon.icon
            }
        }
        return R.drawable.scene_default_icon
    }

    /**
     * Twenty-four icons: six groups with four variants each, looked up by exact name in `getIcon`.
     */
    val mIconList = mutableListOf(
        SceneIcon("home_0", R.drawable.scene_home_0),
        SceneIcon("home_1", R.drawable.scene_home_1),
        SceneIcon("home_2", R.drawable.scene_home_2),
        SceneIcon("home_3", R.drawable.scene_home_3),
        SceneIcon("car_0", R.drawable.scene_car_0),
        SceneIcon("car_1", R.drawable.scene_car_1),
        SceneIcon("car_2", R.drawable.scene_car_2),
        SceneIcon("car_3", R.drawable.scene_car_3),
        SceneIcon("sleep_0", R.drawable.scene_sleep_0),
        SceneIcon("sleep_1", R.drawable.scene_sleep_1),
        SceneIcon("sleep_2", R.drawable.scene_sleep_2),
        SceneIcon("sleep_3", R.drawable.scene_sleep_3),
        SceneIcon("amusements_0", R.drawable.scene_amusements_0),
        SceneIcon("amusements_1", R.drawable.scene_amusements_1),
        SceneIcon("amusements_2", R.drawable.scene_amusements_2),
        SceneIcon("amusements_3", R.drawable.scene_amusements_3),
        SceneIcon("cup_0", R.drawable.scene_cup_0),
        SceneIcon("cup_1", R.drawable.scene_cup_1),
        SceneIcon("cup_2", R.drawable.scene_cup_2),
        SceneIcon("cup_3", R.drawable.scene_cup_3),
        SceneIcon("custom_0", R.drawable.scene_custom_0),
        SceneIcon("custom_1", R.drawable.scene_custom_1),
        SceneIcon("custom_2", R.drawable.scene_custom_2),
        SceneIcon("custom_3", R.drawable.scene_custom_3)
    )

    /**
     * Not filled in this class. `clear` empties it, and `findSceneIconUpdateAt` searches it.
     */
    var sceneIconList = mutableListOf<SceneIcon2>()

    /**
     * Returns the `updateAt` of the first entry whose `icon_id` equals `path`, or null when there
     * is no match.
     */
    fun findSceneIconUpdateAt(path: String?): String? {
        val item = sceneIconList.firstOrNull { s -> s.icon_id == path }
        return item?.updateAt
    }

    /**
     * Resets the loaded scene data and icon list, but not `currentMode`, `editMode` or either
     * draft. `initData` calls it before rebuilding.
     */
    fun clear() {
        homeScene1 = null
        homeScene2 = null
        modeMap.clear()
        modeIdList.clear()
        mModeList.clear()
        sceneIconList.clear()
    }
}
