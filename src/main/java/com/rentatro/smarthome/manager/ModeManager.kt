/*
 * Holds the home's downloaded modes and the draft of the mode being viewed, created or edited, and
 * turns floor, room and device data into the selection lists the mode screens show. initData
 * indexes the modes by id and run type and groups failed run results by device type and room;
 * setHomeMode then picks up to two modes for the home screen. The editMode field routes almost
 * every getter and setter: 0 reads currentMode, 1 reads and writes currentModeCreateInfo, and 2
 * works on currentModeEditInfo, which initModeEditInfo fills with copies taken from currentMode.
 * Device, group and condition edits only ever touch the first entry of ops. The list builders and
 * many savers run on GlobalScope with Dispatchers.Default and hand their results to callbacks on
 * that background thread.
 */
package com.rentatro.smarthome.manager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.home.Floor
import com.rentatro.smarthome.beans.home.Room
import com.rentatro.smarthome.beans.mode.AreaFloor
import com.rentatro.smarthome.beans.mode.DeviceCategory
import com.rentatro.smarthome.beans.mode.DeviceTypeWithCheckedStatus
import com.rentatro.smarthome.beans.mode.DeviceWithCheckedStatus
import com.rentatro.smarthome.beans.mode.FailFloorRoom
import com.rentatro.smarthome.beans.mode.FloorRoom
import com.rentatro.smarthome.beans.mode.FloorRoomSection
import com.rentatro.smarthome.beans.mode.InputDeviceCategory
import com.rentatro.smarthome.beans.mode.InputDeviceWithCheckedStatus
import com.rentatro.smarthome.beans.mode.InputProperty
import com.rentatro.smarthome.beans.mode.InputRoomCategory
import com.rentatro.smarthome.beans.mode.InputRoomState
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.ModeArea
import com.rentatro.smarthome.beans.mode.ModeCondition
import com.rentatro.smarthome.beans.mode.ModeGroupInfo
import com.rentatro.smarthome.beans.mode.ModeIcon
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.mode.ModeRepeat
import com.rentatro.smarthome.beans.mode.ModeRepeatUI
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mode.RoomDetail
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.mode.server.ModeOptionInfo
import com.rentatro.smarthome.beans.mode.server.ModeTimerInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.beans.template.Property as TemplateProperty
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.config.DeviceConfig.Device_Type
import com.rentatro.smarthome.mode.InputDevicePropRange
import com.rentatro.smarthome.util.TimeUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Keeps three kinds of state: the downloaded mode list with its id lists and map, the two
 * home-screen picks, and the drafts for the mode being worked on. clear() empties only the first
 * two kinds.
 */
class ModeManager {

    /**
     * initData replaces this with the caller's list object itself. clear() empties whatever list
     * it currently points to.
     */
    var modeList = mutableListOf<Mode>()

    /**
     * Ids of the modes whose runType equals MANUAL, in the order initData met them.
     */
    var manualModeIdList = mutableListOf<String>()

    /**
     * Ids of every other mode, including those whose runType is null or an unknown value.
     */
    var autoModeIdList = mutableListOf<String>()





    /**
     * Rebuilds the id lists and modeMap from the given modes and attaches grouped failure details
     * to each mode's last run ack. Call setHomeMode afterwards, because the home picks are cleared
     * here and not set again.
     */
    fun initData(srcModeList: MutableList<Mode>) {
        // Emptying first keeps ids and map entries from the previous load from surviving into this
        // one.
        clear()
        for (mode in srcModeList) {
            /**
             * 对所有设备进行过滤，判断有无failedDetails
             */
            // 取出失败模式设备详情
            val lastRunAck = mode.lastRunAck

            // A result of 0 drops any failedDetails already on the ack. Any other result goes to
            // the failure branch, and so does a null ack, which has no details and therefore adds
            // nothing.
            if (lastRunAck?.result == 0) {
                lastRunAck?.failedDetails = null
            } else {
                //运行失败
                lastRunAck?.details?.let { detailInfoList ->
                    for (detailInfo in detailInfoList) {
                        // Only entries with a non-zero result are grouped. Devices missing from
                        // deviceManager.deviceMap are skipped.
                        if (detailInfo.result != 0) {
                            val device = MyApplication.deviceManager.deviceMap[detailInfo.deviceId]
                            if (device != null) {
                                if (lastRunAck.failedDetails == null) {
                                    lastRunAck.failedDetails = mutableMapOf<String, MutableMap<String, FailFloorRoom>>()
                                }
                                // The outer map of failedDetails is keyed by device type, so all
                                // failing devices of one type share one inner map.
                                if (lastRunAck.failedDetails?.get(device.type) == null) {
                                    lastRunAck.failedDetails?.put(device.type!!, mutableMapOf<String, FailFloorRoom>())
                                }
                                // A device that lacks a floor id or a room id still creates its
                                // per-type map, but adds no room entry to it.
                                if (device.floorId != null && device.roomId != null) {
                                    // The key joins floorId and roomId with no separator, so floor
                                    // 1 with room "r7" gives "1r7". When a second failing device
                                    // of the same type sits in that room, no new entry is added.
                                    val floorRoomKey = "" + device.floorId + device.roomId
                                    if (lastRunAck.failedDetails?.get(device.type)?.get(floorRoomKey) == null) {
                                        lastRunAck.failedDetails?.get(device.type)?.put(floorRoomKey, FailFloorRoom(device.floorName?:"", device.roomName?:""))
                                    }

                                }
                            }
                        }
                    }
                }
            }
            modeMap[mode._id] = mode

            // Anything other than MANUAL counts as automatic, including a null runType.
            if (mode.runType == MANUAL) {
                manualModeIdList.add(mode._id)
            } else {
                autoModeIdList.add(mode._id)
            }
        }
        // The caller's list becomes modeList as the same object, not as a copy, so later changes
        // made through either reference are seen by both.
        modeList = srcModeList
    }

    /**
     * Chooses up to two modes for the home screen and prefers manual ones in list order. With
     * [auto A, manual B, auto C], only B is manual, so homeMode1 is B and homeMode2 is A, the
     * first automatic mode. When there are at least two modes and exactly one is manual, at least
     * one automatic mode exists, so autoModeList[0] is present. With no manual mode, the first two
     * list entries are used. With a single mode, homeMode2 is null. It reads modeList, so it must
     * run after initData.
     */
    fun setHomeMode(){
        if (modeList.size>=2) {
            val manualModeList = modeList.filter {
                it.runType == MANUAL
            }.toMutableList()
            val autoModeList = modeList.filter {
                it.runType != MANUAL
            }.toMutableList()
            when {
                manualModeList.size>=2 -> {
                    homeMode1 = manualModeList[0]
                    homeMode2 = manualModeList[1]
                }
                manualModeList.size==1 -> {
                    homeMode1 = manualModeList[0]
                    homeMode2 = autoModeList[0]
                }
                else -> {
                    homeMode1 = modeList[0]
                    homeMode2 = modeList[1]
                }
            }
        } else if (modeList.size==1){
            homeMode1 = modeList[0]
            homeMode2 = null
        } else {
            homeMode1 = null
            homeMode2 = null
        }
    }

    /**
     * First home-screen mode. setHomeMode sets it and clear resets it to null.
     */
    var homeMode1: Mode? = null

    var homeMode2: Mode? = null



    ///////////////////////////////////////////////////////////////////////////
    // 创建/编辑模式
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 当前操作的模式
     */
    var currentMode: Mode? = null
    /**
     * 添加模式数据
     */
    var currentModeCreateInfo = ModeCreateInfo()
    /**
     * 修改模式数据
     */
    var currentModeEditInfo = ModeEditInfo()

    /**
     * 编辑模式类别:VIEW = 0; CREATE = 1; EDIT = 2;MANAGE
     */
    var editMode: Int = VIEW

    /**
     * 模式map
     */
    var modeMap: MutableMap<String, Mode> = LinkedHashMap<String, Mode>()

    /**
     * Icon catalogue that findModeIconUpdateAt searches by icon_id. It starts empty.
     */
    var modeIconList: List<ModeIcon> = mutableListOf<ModeIcon>()

    /**
     * 操作类型
     */
    companion object {
        // saveTimer writes the TIMER value as the draft's run type. initData and setHomeMode test
        // modes against MANUAL.
        const val TIMER = "timer"
        const val CONDITION = "condition"
        const val MANAGE = 200
        const val DEVICE_STATE = "deviceState"
        const val ROOM_STATE = "roomState"
        const val MANUAL = "manual"
        const val AUTO = "auto"

        // A new draft's condition starts with OPERAND_AND. saveInputOperand flips between the
        // plain literals "and" and "or", which equal these two constants.
        const val OPERAND_AND = "and"
        const val OPERAND_OR = "or"

        // VIEW, CREATE and EDIT equal the literals 0, 1 and 2 that the when branches below test
        // editMode against. MANAGE (200) matches none of them, so getters fall back to their else
        // branch. For most getters that branch reads currentMode. For modeDeviceInfoList it is an
        // empty list, and for getArea and getOpsGroups it is null.
        const val VIEW = 0
        const val CREATE = 1
        const val EDIT = 2
        // Default iconUrl that initModeCreateInfo gives a new draft.
        const val MODE_ICON_ID = "scene_default"

        const val REQUEST_ADD = 201
        const val REQUEST_EDIT = 201

        const val createdModeType = "createdModeType"
    }

    /**
     * Turns the hand-written JSON text in the copy and save helpers into JsonObject values.
     */
    val parse = JsonParser()
    val gson: Gson = Gson()
    /**
     * Shared formatter whose pattern ends in a literal Z. Every method that uses it sets its
     * timeZone to UTC first, so timestamps are always written and parsed as UTC text.
     */
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    val c: Calendar = Calendar.getInstance()

    /**
     * Day labels keyed 0 through 6, the same numbers that ModeRepeat.extra holds. getWeekDay
     * returns null for any other number, and getTimerRepeatStr then leaves that day out.
     */
    private val weekDays: Map<Int, String> = mutableMapOf(
        0 to "周日",
        1 to "周一",
        2 to "周二",
        3 to "周三",
        4 to "周四",
        5 to "周五",
        6 to "周六"
    )

    /**
     * Weekend uses days 0 and 6, working days 1 to 5. "once" and custom start with no days.
     * Must hold at least five entries, because getTimerRepeatUIData indexes 0 through 4.
     */
    private val modeRepeatUIList: MutableList<ModeRepeatUI> = mutableListOf<ModeRepeatUI>(
            ModeRepeatUI(R.string.once, ModeRepeat("once", mutableListOf(),"-1"), false),
            ModeRepeatUI(R.string.daily, ModeRepeat("weekly", mutableListOf(0, 1, 2, 3, 4, 5, 6),"-1"), false),
            ModeRepeatUI(R.string.working_day, ModeRepeat("weekly", mutableListOf(1, 2, 3, 4, 5),"-1"), false),
            ModeRepeatUI(R.string.weekend, ModeRepeat("weekly", mutableListOf(0, 6),"-1"), false),
            ModeRepeatUI(R.string.custom, ModeRepeat("weekly", mutableListOf(),"-1"), false)
    )

    /**
     * The four room-state input types. Each one holds a floor list that getInputDeviceOfRoomState
     * clears and refills on every call. The type strings must match the cases in
     * checkInputDeviceOfRoomState and getDevicePropPickedValue, or those types never receive
     * devices or ranges.
     */
    val inputDeviceOfRoomStateList: List<InputRoomState> = mutableListOf(
        InputRoomState(
            "roomTemp",
            R.string.temperature,
            mutableListOf<InputDeviceCategory>()
        ),
        InputRoomState(
            "humidityState",
            R.string.humidity,
            mutableListOf<InputDeviceCategory>()
        ),
        InputRoomState(
            "pm2dot5",
            R.string.pm2dot5_density,
            mutableListOf<InputDeviceCategory>()
        ),
        InputRoomState(
            "co2",
            R.string.co2_density,
            mutableListOf<InputDeviceCategory>()
        )
    )

    private val deviceDefaultProperties: MutableMap<String, String> by lazy {
        mutableMapOf<String, String>(
            "switchState" to "false",
            "targetTemp" to "24.0",
            "acTemp" to "24.0",
            "lightSetting" to "1-256-256",
            "level" to "1",
            "working" to "false",
            "position" to "0",
            "targetPosition" to "0"
        )
    }

    // 输入设备状态类型 -> 名称
    private val inputDeviceStateTypes: Map<String, Int> = mutableMapOf(
        "air_cond" to R.string.air_cond,
        "fresh_air" to R.string.fresh_air,
        "floor_heat" to R.string.floor_heat,
        "bulb" to R.string.bulb,
        "dehumidifier" to R.string.dehumidifier,
        "air_humidifier" to R.string.air_humidifier,
        "speaker" to R.string.speaker,
        "sensor" to R.string.sensor,
        "lock" to R.string.smart_lock,
        "miscellaneous" to R.string.miscellaneous
    )

    // 设备类型 -> 名称
    val deviceTypeNames: Map<String, Int> = mutableMapOf(
        "air_cond" to R.string.air_cond,
        "fresh_air" to R.string.fresh_air,
        "floor_heat" to R.string.floor_heat,
        "bulb" to R.string.bulb,
        "curtain" to R.string.curtain,
        "dehumidifier" to R.string.dehumidifier,
        "air_humidifier" to R.string.air_humidifier,
        "speaker" to R.string.speaker,
        "security" to R.string.infrared_alarm,
        "miscellaneous" to R.string.miscellaneous
    )

    // 房间选择中的设备类型 -> 名称
    private val deviceTypeInRoomSelect: Map<String, Int> = mutableMapOf(
        "air_cond" to R.string.air_cond,
        "fresh_air" to R.string.fresh_air,
        "floor_heat" to R.string.floor_heat,
        "bulb" to R.string.bulb,
        "curtain" to R.string.curtain,
        "dehumidifier" to R.string.dehumidifier,
        "air_humidifier" to R.string.air_humidifier,
        "speaker" to R.string.speaker,
        "miscellaneous" to R.string.miscellaneous
    )

    /**
     * Resets the reused create draft in place. It sets an empty name and runType, takes the home
     * id and hub serial from the current home, and sets the default icon, not shared and enabled.
     * It also adds a timer starting now, an all-rooms area, a single empty option and a weekly
     * condition covering all days. saveEveryDay and saveAllDay write only while editMode is 1, so
     * set editMode to CREATE before calling this, or the condition keeps the blank start and end
     * set here.
     */
    fun initModeCreateInfo() {
        currentModeCreateInfo.name = ""
        currentModeCreateInfo.homeId = MyApplication.homeManager.homeData?.home?.homeId
        currentModeCreateInfo.serial = MyApplication.homeManager.homeData?.home?.hubSN
        currentModeCreateInfo.iconUrl = MODE_ICON_ID
        currentModeCreateInfo.shared = false
        currentModeCreateInfo.runType =""
        currentModeCreateInfo.enable = true
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // Current moment as UTC text. For example, a device clock at 09:30 in UTC+8 gives a start
        // whose hour is 01.
        val startTime = sdf.format(Date())
        currentModeCreateInfo.timer = ModeTimerInfo(
            startTime,
            null,
            null,
            ModeRepeat()
        )
        currentModeCreateInfo.area = ModeArea(true, mutableListOf<AreaFloor>())
        // ops gets exactly one ModeOptionInfo. Every later ops.get(0) access on the create draft
        // depends on it.
        currentModeCreateInfo.ops = mutableListOf<ModeOptionInfo>(ModeOptionInfo())
        currentModeCreateInfo.condition =
            ModeCondition(
                "",
                "",
                ModeRepeat("weekly", mutableListOf(0, 1, 2, 3, 4, 5, 6)),
                OPERAND_AND,
                mutableListOf<ModeInput>()
            )
        //初始化每天
        MyApplication.modeManager.saveEveryDay()
        //初始化全天
        saveAllDay()
    }

    /**
     * Fills the reused edit draft from currentMode and returns that same object. Timer, area,
     * first option and condition are rebuilt through the copy helpers, so editing the draft's
     * lists does not change currentMode's lists. Missing timer values default to duration -1,
     * delay 0, frequency "once" and until "-1". With no currentMode, the scalar fields become
     * null.
     */
    fun initModeEditInfo(): ModeEditInfo {
        currentModeEditInfo._id = currentMode?._id
        currentModeEditInfo.name = currentMode?.name
        currentModeEditInfo.iconUrl = currentMode?.iconUrl
        currentModeEditInfo.homeId = currentMode?.homeId
        currentModeEditInfo.serial = currentMode?.serial
        currentModeEditInfo.shared = currentMode?.shared
        currentModeEditInfo.runType = currentMode?.runType
        currentModeEditInfo.enable = currentMode?.enable
        currentModeEditInfo.timer = ModeTimerInfo(
            start = currentMode?.timer?.start,
            duration = currentMode?.timer?.duration ?: -1,
            delay = currentMode?.timer?.delay ?: 0,
            repeat = ModeRepeat(
                frequency = currentMode?.timer?.repeat?.frequency ?: "once",
                extra = currentMode?.timer?.repeat?.extra,
                until = currentMode?.timer?.repeat?.until ?: "-1"
            )
        )
        currentModeEditInfo.area = ModeArea(
            all = currentMode?.area?.all,
            floors = copyAreaFloors(currentMode?.area?.floors)
        )
        // Only the first option of the current mode is carried over
        currentModeEditInfo.ops = mutableListOf(
            ModeOptionInfo(
                currentMode?.ops?.get(0)?.start,
                currentMode?.ops?.get(0)?.delay,
                copyOpsDevices(currentMode?.ops?.get(0)?.devices),
                copyOpsGroups(currentMode?.ops?.get(0)?.groups)
            )
        )

        // A missing operand becomes the empty string. saveInputOperand treats every value other
        // than "and" alike and turns it into "and".
        currentModeEditInfo.condition=ModeCondition(
            start = currentMode?.condition?.start,
            end = currentMode?.condition?.end,
            repeat = ModeRepeat(
                frequency = currentMode?.condition?.repeat?.frequency ?: "once",
                extra = currentMode?.condition?.repeat?.extra,
                until = currentMode?.condition?.repeat?.until ?: "-1"
            ),
            operand = currentMode?.condition?.operand ?: "",
            inputs = copyConditionInputs(currentMode?.condition?.inputs)

        )
        return currentModeEditInfo
    }
    // Copies each floor with its own room id list
    private fun copyAreaFloors(floors: List<AreaFloor>?): MutableList<AreaFloor> {
        // A null floor list gives an empty list, and a floor with null roomIds gets an empty room
        // list.
        val mutableList = mutableListOf<AreaFloor>()
        floors?.forEach {
            val roomIds= mutableListOf<String>()
            it.roomIds?.forEach {
                roomIds.add(it)
            }
            mutableList.add(AreaFloor(it.floorId, roomIds = roomIds))
        }
        return mutableList
    }
      /**
       * Rebuilds each input around a fresh property list. deviceId and inputType are passed over
       * as they are.
       */
      private fun copyConditionInputs(inputs: MutableList<ModeInput>?):MutableList<ModeInput> {
          val mutableList = mutableListOf<ModeInput>()
          inputs?.forEach { input ->
              mutableList.add(ModeInput(input.deviceId,input.inputType,copyInputDevicesProperty(input.properties)))
          }
    return mutableList
      }
    /**
     * Each property is rebuilt from text: property and condition are quoted and threshold is
     * written bare. So a threshold of "30" comes back as the JSON number 30. Every element must
     * hold all three keys, because asString on a missing key throws.
     */
    private fun copyInputDevicesProperty(properties: List<JsonObject>?):MutableList<JsonObject>{
        val mutableList = mutableListOf<JsonObject>()
        properties?.forEach {element ->
            val inputProperty = InputProperty(element["property"].asString,element["condition"].asString,element["threshold"].asString)
            mutableList.add(parse.parse("""{"property": "${inputProperty.property}","condition": "${inputProperty.condition}","threshold": ${inputProperty.threshold}}""").asJsonObject)

        }
        return mutableList
    }
    /**
     * Rebuilds each device entry with copied properties and keeps its device id.
     */
    private fun copyOpsDevices(devices: MutableList<ModeDeviceInfo>?):MutableList<ModeDeviceInfo>{
        val mutableList = mutableListOf<ModeDeviceInfo>()
        devices?.forEach { deviceInfo ->
            mutableList.add(ModeDeviceInfo(deviceInfo.deviceId,copyOpsDevicesProperty(deviceInfo.properties)))
         }
        return mutableList
    }
    /**
     * Same text round trip for name and value pairs. The value is written bare, so "1" becomes the
     * number 1.
     */
    private fun copyOpsDevicesProperty(properties: List<JsonObject>?):MutableList<JsonObject>{
        val mutableList = mutableListOf<JsonObject>()
        properties?.forEach {element ->
            val deviceProperty = Property(element["name"].asString,element["value"].asString)
            mutableList.add(parse.parse("""{"name": "${deviceProperty.name}","value": ${deviceProperty.value}}""").asJsonObject)

        }
        return mutableList
    }
    /**
     * Copies each group's type strings into a new list and rebuilds its properties, so pruning a
     * type in the draft leaves currentMode's group untouched.
     */
    private fun copyOpsGroups(groups: MutableList<ModeGroupInfo>?):MutableList<ModeGroupInfo>{
        val mutableList = mutableListOf<ModeGroupInfo>()
        groups?.forEach { groupInfo ->
            val types= mutableListOf<String>()
            groupInfo.type?.forEach {
                types.add(it)
            }
            mutableList.add(ModeGroupInfo(types,copyOpsDevicesProperty(groupInfo.properties)))
        }
        return mutableList
    }

     /**
      * Reads the name from the draft that editMode picks. In view mode and any other mode it reads
      * currentMode. A null name becomes the empty string.
      */
     val name: String
         // 获取
         get() = when(editMode){
             2-> currentModeEditInfo.name?:""
             1-> currentModeCreateInfo.name?:""
             0-> currentMode?.name?:""
             else-> currentMode?.name?:""
         }
     // 保存
     fun saveName(name: String) {
            // Writes only into a draft. In view mode and any other mode the call has no effect.
            when(editMode){
                2-> currentModeEditInfo.name =name
                1-> currentModeCreateInfo.name =name
                else->{

                }
            }
     }
     /**
      * Uses the same routing as name, but a null icon throws through !! instead of defaulting.
      */
     fun getIconUrl(): String =
         // 获取
         when(editMode){
             2-> currentModeEditInfo.iconUrl!!
             1-> currentModeCreateInfo.iconUrl!!
             0-> currentMode?.iconUrl!!
             else-> currentMode?.iconUrl!!
         }
     // 保存
     fun saveIconUrl(iconUrl: String) {
            when(editMode){
                2-> currentModeEditInfo.iconUrl =iconUrl
                1-> currentModeCreateInfo.iconUrl =iconUrl
                else->{

                }
            }
     }

    /**
     * Returns null when no icon has a matching icon_id, as it does while modeIconList is still
     * empty.
     */
    fun findModeIconUpdateAt(path: String?):String?{
         var modelIcon=modeIconList.find { icon ->
            icon.icon_id==path
        }
        return modelIcon?.updateAt
    }

     /**
      * Uses the same routing again. A null shared flag throws.
      */
     val share: Boolean
         // 获取
         get() = when(editMode){
             2-> currentModeEditInfo.shared!!
             1-> currentModeCreateInfo.shared!!
             0-> currentMode?.shared!!
             else-> currentMode?.shared!!
         }
     // 保存
     fun saveShare(share: Boolean) {
            when(editMode){
                2-> currentModeEditInfo.shared =share
                1-> currentModeCreateInfo.shared =share
                else->{

                }
            }
     }

    // Infrared status and device properties: only the first entry of ops is read or written in
    // every mode, and an empty ops list throws on get(0).

    /**
     * 获取设备红外状态
     */
   fun getInfraredStatus(device: Device): Int? {
        // Finds the device's entry in the first option and returns its guard value as an Int. It
        // returns null when the entry, its guard property or the value key is absent. Any editMode
        // other than 0, 1 or 2 also returns null.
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
        // A null statusValue removes the device's whole entry from the draft's first option.
        // Otherwise the entry is created with a single guard property, or its existing guard
        // property is rewritten through saveDeviceProperty. View mode and unknown modes do
        // nothing.
        if (device == null) return
        when (editMode) {
            0 -> { }

            1 -> {
                val targetDevice = currentModeCreateInfo.ops?.get(0)?.devices?.find { device._id == it.deviceId }
               if (statusValue ==null){//关闭红外
                   targetDevice?.let {
                       currentModeCreateInfo.ops?.get(0)?.devices?.remove(it)
                   }
                   return
               }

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
                    // guardProperty.toString() gives "null" when the entry has no guard property.
                    // Gson then returns null, and a fresh guard Property is used instead.
                    val updateGuardProperty = gson.fromJson(guardProperty.toString(), Property::class.java)?:Property(name = "guard", value = statusValue.toString())
                    updateGuardProperty.value = statusValue.toString()
                    // saveDeviceProperty stores the value as a whole number, for example "1" as 1.
                    // It then runs its switch and disable checks on this same entry.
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
                // Same flow as the create branch, applied to the edit draft.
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
        // Returns the named property of the device's entry in the first option, converted by Gson
        // into a Property. It returns null when the device or the property is absent. Modes other
        // than 1 and 2 read currentMode.
        var property: Property? = null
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
        // Replaces the entry's property list with the caller's list object itself. Nothing happens
        // when the device has no entry in the draft, or when editMode is not 1 or 2.
        when(editMode){
            0->{
            }
            1->{
                val targetDevice = currentModeCreateInfo.ops?.get(0)?.devices?.find { deviceId == it.deviceId }
                targetDevice?.properties = propertys
            }

            2->{
                val targetDevice = currentModeEditInfo.ops?.get(0)?.devices?.find { deviceId == it.deviceId }
                targetDevice?.properties =propertys
            }
        }
    }

    //保存设备属性
    fun saveDeviceProperty(deviceId: String, property: Property) {
        // Handles only edit (2) and create (1) modes. The device entry must already exist in the
        // first option; otherwise every step below finds nothing and the call has no effect.
        if (editMode == 2) {
            val element =
                currentModeEditInfo.ops?.get(0)?.devices?.firstOrNull { it.deviceId == deviceId }
            // The value is stored as a whole number: toFloatOrNull followed by toInt turns "24.5"
            // into 24, and text that is not a number is written as JSON null. An existing property
            // of the same name is replaced at its own position rather than appended.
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
                // With switch 0 the entry is cut down to the switch property alone. For example,
                // [switch 1, mode 2, setTemp 24] becomes [switch 0].
                element?.properties?.clear()
                element?.properties?.add(
                    parse.parse("{\"name\": \"${property.name}\",\"value\": ${property.value.toFloatOrNull()?.toInt()}}").asJsonObject
                )
            }
            //如果开关打开,获取默认属性值
            val prop = element?.properties?.find { it["name"].asString == "switch" }
            // Gson reads the stored number back as text, so a switch saved from "1" or "1.0"
            // compares equal to "1" here and defaults are filled in. saveDeviceDefaultProperty
            // calls back into this method for each missing property, and each nested call adds its
            // property before it checks the switch again.
            val switch = prop?.let { gson.fromJson(it.toString(), Property::class.java) }
            if (switch?.value == "1") saveDeviceDefaultProperty(element)

            //找到这个可以控制关闭的属性值，请求禁用的属性
            val device =
                MyApplication.deviceManager.deviceMap[deviceId] as Device?
            device?.properties?.let {
                // A template translate entry whose value equals the new value lists the property
                // names that this value disables, and those names are removed from the entry. The
                // check runs only when the template has translate entries for this name, and
                // property.value must then be integer text, because toInt throws on "24.5".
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
            // Create-mode copy of the same steps, working on currentModeCreateInfo.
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

    /**
     * 在创建模式和编辑模式 下保存 每个设备的默认属性
     * @param modeDeviceInfo 服务中的 模式设备 数据
     */
    fun saveDeviceDefaultProperty(modeDeviceInfo: ModeDeviceInfo?) {
      // Fills the properties a device entry lacks with values from the device's template in
      // deviceManager. It does this only when the device is known there and its connection equals
      // 1. AIR_COND, FRESH_AIR, FLOOR_HEAT, DEHUMIDIFIER and AIR_HUMIDIFIER get mode, setTemp,
      // speed and humidity. BULB gets brightness, color and origColor. CURTAIN gets position, but
      // only when getCurtainType returns "position". Each fill goes through saveDeviceProperty, so
      // it lands in the draft that editMode picks.
      if (modeDeviceInfo != null) {
        val templateDevice = MyApplication.deviceManager.deviceMap[modeDeviceInfo.deviceId]
        if (templateDevice != null && templateDevice.connection == 1) {
            if (templateDevice.type == DeviceConfig.Device_Type.AIR_COND.value || templateDevice.type == DeviceConfig.Device_Type.FRESH_AIR.value || templateDevice.type == DeviceConfig.Device_Type.FLOOR_HEAT.value || templateDevice.type == DeviceConfig.Device_Type.DEHUMIDIFIER.value || templateDevice.type == DeviceConfig.Device_Type.AIR_HUMIDIFIER.value) {
                // A property counts as present by its name alone, and its value is not inspected.
                // So a mode already stored, even as JSON null, blocks the template default.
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
                // A curtain whose type is anything other than "position" gets no defaults at all.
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

    /**
     * Reads runType from the draft that editMode picks, or from currentMode. A null value throws
     * through !!.
     */
    val runType: String get() {
        return when (editMode) {
            2 -> currentModeEditInfo.runType!!
            1 -> currentModeCreateInfo.runType!!
            0 -> currentMode?.runType!!
            else -> currentMode?.runType!!
        }
    }

    /**
     * Writes only into drafts. View mode and other modes ignore it.
     */
    fun saveRunType(type: String) {
        when (editMode) {
            2 -> currentModeEditInfo.runType = type
            1 -> currentModeCreateInfo.runType = type
        }
    }

    fun deleteManual() {
        when (editMode) {
            // Cleared to an empty string rather than null, so runType still returns instead of
            // throwing.
            2 -> currentModeEditInfo.runType = ""
            1 -> currentModeCreateInfo.runType = ""
        }
    }

    /**
     * Timer start as the stored UTC text, or null when no timer exists.
     */
    val timerStart: String? get() {
        return when (editMode) {
            2 -> currentModeEditInfo.timer?.start
            1 -> currentModeCreateInfo.timer?.start
            0 -> currentMode?.timer?.start
            else -> currentMode?.timer?.start
        }
    }

    /**
     * In the draft modes a missing timer or repeat throws. View mode returns null instead.
     */
    val timerRepeat: ModeRepeat? get() {
        return when (editMode) {
            2 -> currentModeEditInfo.timer?.repeat!!
            1 -> currentModeCreateInfo.timer?.repeat!!
            0 -> currentMode?.timer?.repeat
            else -> currentMode?.timer?.repeat
        }
    }

    /**
     * Matches a repeat to one preset row by frequency and by the days in extra together with their
     * count. "once" gives row 0. A weekly repeat gives weekend (row 3) for exactly {0, 6}, working
     * days (row 2) for exactly 1 to 5, and daily (row 1) for all seven days. Any other weekly
     * list, null included, gives custom (row 4). For example, extra [6, 0] gives weekend and [1,
     * 3] gives custom. Other frequencies and a null repeat give null. The row returned is the
     * shared preset object itself.
     */
    fun getTimerRepeatUIData(repeat: ModeRepeat?): ModeRepeatUI? {
        return when {
            repeat?.frequency == "once" -> {
                modeRepeatUIList[0]
            }
            repeat?.frequency == "weekly" -> {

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

    /**
     * Returns the row's title text. The custom row is recognised by comparing resolved strings and
     * is replaced by the labels of its extra days, each followed by a space. For example, extra
     * [1, 3] gives label 1, a space, label 3 and a space. A null row gives the empty string.
     */
    fun getTimerRepeatStr(modeRepeatUI: ModeRepeatUI?): String {
        return if (modeRepeatUI != null) {
            var str = MyApplication.application.getString(modeRepeatUI.title)
            if (str == MyApplication.application.getString(R.string.custom)) {
                val sb = StringBuilder()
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
        // the draft keeps its own copy: the frequency list's entries are shared and edited in place
        val repeat = repeat.copy(extra = repeat.extra?.toMutableList())
        when (editMode) {
            2 -> {
                currentModeEditInfo.timer?.start = start
                currentModeEditInfo.timer?.repeat = repeat
            }
            1 -> {
                currentModeCreateInfo.timer?.start = start
                currentModeCreateInfo.timer?.repeat = repeat
            }
        }
        // Saving a timer also sets the draft's run type to the TIMER value.
        saveRunType("timer")
    }

    fun getWeekDays(): Map<Int, String> = weekDays

    fun getWeekDay(weekDayIndex: Int): String? {
        return weekDays[weekDayIndex]
    }

    fun getModeRepeatUIList(): MutableList<ModeRepeatUI> {
        return modeRepeatUIList
    }

    /**
     * Only the run type is cleared. The draft's timer start and repeat stay as they were.
     */
    fun deleteTimer() {
        when (editMode) {
            1 -> {
                currentModeCreateInfo.runType = ""
            }

            2 -> {
                currentModeEditInfo.runType = ""
            }

        }
    }

    /**
     * The draft modes read their own condition's operand. Every other mode reads currentMode's.
     */
    fun getInputOperand(): String? {
         when (editMode) {
            1 -> {
                return  currentModeCreateInfo.condition?.operand
            }

            2 -> {
                return  currentModeEditInfo.condition?.operand
            }


        }
         return currentMode?.condition?.operand
    }

     /**
      * The new value is stored only in the draft. A current value of null, or anything else that
      * is not "and", becomes "and". In view mode the flipped value is still returned even though
      * nothing is stored.
      */
     fun saveInputOperand(): String {
         var operand = getInputOperand()
         //Change the operand to the opposite value
         operand = if (operand == "and") "or" else "and"
         when (editMode) {
             1 -> {
                  currentModeCreateInfo.condition?.operand = operand
             }

             2 -> {
                  currentModeEditInfo.condition?.operand = operand
             }


         }
         return operand
     }



    /**
     * The condition's input list itself, not a copy, taken from the draft or from currentMode.
     */
    val modeInputs: MutableList<ModeInput>? get() {
        when (editMode) {
            1 -> {
                return     currentModeCreateInfo.condition?.inputs
            }

            2 -> {
                return   currentModeEditInfo.condition?.inputs
            }

        }
        return  currentMode?.condition?.inputs
    }

    /**
     * Returns a new list that holds the same ModeInput objects whose inputType is deviceState.
     * Removing from this list leaves the draft alone, but changes made to an element are seen in
     * the draft.
     */
    fun getModeInputsFilterDeviceState(): MutableList<ModeInput>? {
        when (editMode) {
            1 -> {
                return    currentModeCreateInfo.condition?.inputs?.filter {
                    it.inputType == "deviceState"
                }?.toMutableList()
            }

            2 -> {
                return   currentModeEditInfo.condition?.inputs?.filter {
                    it.inputType == "deviceState"
                }?.toMutableList()
            }

        }
        return  currentMode?.condition?.inputs?.filter {
            it.inputType == "deviceState"
        }?.toMutableList()

    }

    /**
     * Same as getModeInputsFilterDeviceState, for inputs whose inputType is roomState.
     */
    val modeInputsFilterRoomState: MutableList<ModeInput>? get() {
        when (editMode) {
            1 -> {
                return    currentModeCreateInfo.condition?.inputs?.filter {
                    it.inputType == "roomState"
                }?.toMutableList()
            }

            2 -> {
                return   currentModeEditInfo.condition?.inputs?.filter {
                    it.inputType == "roomState"
                }?.toMutableList()
            }

        }
        return  currentMode?.condition?.inputs?.filter {
            it.inputType == "roomState"
        }?.toMutableList()
    }

    /**
     * Removes by equals from the draft's own input list. View mode is ignored.
     */
    fun deleteModeInput(modeInput: ModeInput) {
        when (editMode) {
            1 -> {
                currentModeCreateInfo.condition?.inputs?.remove(modeInput)
            }

            2 -> {
                currentModeEditInfo.condition?.inputs?.remove(modeInput)
            }

        }

    }

    /**
     * Convert device data
     */
    fun getInputDeviceOfDeviceState(callback: (List<InputDeviceCategory>) -> Unit) {
        // Walks floors, rooms and their device ids on a background coroutine. It calls back on
        // that thread with one category per floor, whose id is floorIndex as text. A device counts
        // when its type is a key of inputDeviceStateTypes. Zigbee sensors must also pass
        // checkInputDevice, and miscellaneous devices need a status ability. A device already used
        // as a deviceState input is marked checked and carries that same ModeInput object.
        GlobalScope.launch(Dispatchers.Default) {
            val types: MutableList<InputDeviceCategory> = arrayListOf()
            MyApplication.homeManager.homeData?.floors?.forEach { f ->
                val rs: MutableList<InputRoomCategory> = arrayListOf()
                f.rooms?.forEach { r ->
                    val ds: MutableList<InputDeviceWithCheckedStatus> = arrayListOf()
                    // Room device lists hold ids that are looked up in deviceManager.deviceMap,
                    // and ids with no device there are skipped.
                    r.devices?.forEach { devId ->
                        MyApplication.deviceManager.deviceMap[devId]?.let { dev ->
                            //Check if the device type corresponds to an input condition
                            if (inputDeviceStateTypes.containsKey(dev.type)) {
                                //Some special devices are processed separately
                                if (dev.type == Device_Type.ZIGBEE_SENSOR.value || dev.type == Device_Type.MISCELLANEOUS.value) {
                                    if (dev.type == Device_Type.ZIGBEE_SENSOR.value) {
                                        //Handle different Zigbee sensors
                                        if (!checkInputDevice(dev)) return@let
                                        else  null
                                    } else {
                                        //Some complex devices use the "status" to collect input conditions
                                        if (dev.type == Device_Type.MISCELLANEOUS.value && dev.abilities?.contains("status") == true) {
                                            null
                                        } else return@let
                                    }

                                }else{
                                    null
                                }
                                //Check whether the device has been set to mode input
                                getModeInputsFilterDeviceState()?.firstOrNull { it.deviceId == devId }?.let {
                                    //Add
                                    ds.add(
                                        InputDeviceWithCheckedStatus(
                                            true, it
                                        )
                                    )
                                } ?: run {
                                    //Not selected yet: offer a new device state input without values
                                    ds.add(
                                        InputDeviceWithCheckedStatus(
                                            false, ModeInput(
                                                deviceId = devId,
                                                inputType = "deviceState",
                                                properties = mutableListOf()
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    }
                    // Rooms with no usable device are left out, and so are floors with no room
                    // left.
                    if (ds.size > 0) {
                        rs.add(InputRoomCategory(r._id, r.name, ds))
                    }
                }
                if (rs.size > 0) {
                    types.add(
                        InputDeviceCategory(
                            f!!.floorIndex.toString(), f!!.name, rs
                        )
                    )
                }
            }

            callback(types)
        }
    }

    //Check Zigbee sensor device status input conditions
    private fun checkInputDevice(dev: Device): Boolean {

        //Here is how to process different types of Zigbee sensor devices. Determine the mode input conditions based on different attributes
        //1 Gas
        if (dev.properties?.get(Device_Type.SENSOR_GAS.value)?.value != null) {
            return true
        }
        //2 Water immersion
        if (dev.properties?.get(Device_Type.SENSOR_WATER.value)?.value != null) {
            return true
        }
        //3 Low battery alarm
        if (dev.properties?.get("batteryAlarm")?.value != null) {
            return true
        }
        // A sensor qualifies when any one of the gas, water or batteryAlarm properties has a
        // value. If none of them does, the result is false.
        return false
    }

    /**
     * Save a single device state input condition
     */
    fun saveModeInputOfDeviceState(
        selectedModeInputMap: LinkedHashMap<String, ModeInput>, callback: () -> Unit,
    ) {
        GlobalScope.launch(Dispatchers.Default) {
            //There are two situations that need to be handled here. First, the selected input condition may be unselected. At this time, the Key of the Map will be deleted. We need to find these deleted conditions and delete them. Secondly, we need to add some new conditions and add them to the input conditions.
            val modeInputsFilterDeviceState = getModeInputsFilterDeviceState()
            modeInputsFilterDeviceState?.forEach {
                // The Key in Map is the DeviceId of the corresponding InputCondition object
                if (it.inputType == "deviceState" && !selectedModeInputMap.keys.contains(it.deviceId)) {
                    deleteModeInput(it)
                }
            }
            //Handle the input conditions of the newly selected devices here
            if (editMode == 2) {
                //Add device status input conditions for the existing mode
                selectedModeInputMap.forEach { (devId, modeInput) ->
                    //Find the corresponding input condition from the condition list, and if it is not found, add it
                    if (modeInputsFilterDeviceState?.firstOrNull { it.deviceId == devId } == null) {
                        //Set to the current editing mode
                        currentModeEditInfo.condition?.inputs?.add(modeInput)
                    }
                }
            } else if (editMode == 1) {
                //Add device status input conditions for the mode being created
                selectedModeInputMap.forEach { (devId, modeInput) ->
                    //Find the existing input condition of this device
                    val md = modeInputsFilterDeviceState?.firstOrNull {
                        it.deviceId == devId
                    }
                    // In both branches, an input already in the draft for a device is kept as it
                    // is, and the map's object is added only for new devices. For example, a map
                    // of {A, B} against existing inputs for A and C removes C, keeps the old A and
                    // adds B.
                    if (md == null) {
                        //Set to the current editing mode
                        currentModeCreateInfo.condition?.inputs?.add(modeInput)
                    }
                }
            }
            // The callback runs on the background thread once all removals and additions are done.
            callback()
        }
    }

    // Keeps the per-room device input lists for modes, edits the property thresholds
    // of a mode input, and builds the selectable value range of a device property.

    /**
     * [modeInput] 为对应的设备房间输入条件
     * [property] 为设备状态条件输入的发生改变的属性
     */
    fun saveModeInputOfDeviceStateProperty(modeInput: ModeInput, property: InputProperty) {
        val deviceProperties = modeInput.properties
        // Acts as a toggle on the passed input, whatever editMode is. A property with the same
        // name, condition and whole-number threshold is removed; otherwise a new one is added.
        // Thresholds are compared after toFloatOrNull and toInt, so "25.7" matches a stored 25.
        val targetProperty = deviceProperties.find {
            it.get("property").asString == property.property
                    && it.get("threshold").asInt == property.threshold.toFloatOrNull()?.toInt()
                    && it.get("condition").asString == property.condition
        }
        if (targetProperty == null) {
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

    fun deleteModeInputOfDeviceState(modeInput: ModeInput) {
        if (editMode == 2) {
            currentModeEditInfo.condition?.inputs?.remove(modeInput)
        } else if (editMode == 1) {
            currentModeCreateInfo.condition?.inputs?.remove(modeInput)
        }
    }

    /**
     * Refills inputDeviceOfRoomStateList from every room's devices and passes that same shared
     * list to the callback on a background thread. With a propName only that type is filled;
     * without one all four types are filled. Types not requested are left empty, and a list kept
     * from an earlier call changes with the next call.
     */
    fun getInputDeviceOfRoomState(propName: String? = null, callback: (List<InputRoomState>) -> Unit) {
        //查找所有房间里含有的设备
        GlobalScope.launch(Dispatchers.Default) {
            // Cleared in place, so the same category list objects are reused between calls.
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

            callback(inputDeviceOfRoomStateList)
        }
    }

    /**
     * Adds a device under its state type, its floor (keyed by floorIndex as text) and its room.
     * The floor and room groups are created on first use, and each device is added once,
     * unchecked, with an empty roomState input. An unknown propName, or a device lacking the
     * matching ability, adds nothing. Existing mode inputs are not consulted here.
     */
    private fun addInputDeviceOfRoomState(floor: Floor, room: Room, device: Device, propName: String) {
        val inputRoomState = inputDeviceOfRoomStateList.find { it.type == propName }
        if (inputRoomState != null && checkInputDeviceOfRoomState(device, propName)) {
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

    /**
     * Maps each room-state type to the ability the device must list: roomTemp needs temperature,
     * humidityState needs humidity, and pm2dot5 and co2 need abilities of their own names. A
     * device with no abilities never qualifies.
     */
    private fun checkInputDeviceOfRoomState(device: Device, propName: String): Boolean {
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

    /**
     * Builds the picker range for a room-state threshold. Each type has default bounds, a unit and
     * a step, and the device's own min and max may only narrow the bounds. For co2 with a device
     * max of 5000 and no min, the range is 100 to 2000 in steps of 100, which is 20 values. Any
     * other propName is held to 0..0 with the temperature unit. A device min above its max gives
     * an empty value list.
     */
    fun getDevicePropPickedValue(deviceId: String, propName: String): InputDevicePropRange {
        val device = MyApplication.deviceManager.deviceMap[deviceId]
        val deviceProperty = device?.properties?.get(propName)

        var defMinValue = 0
        var defMaxValue = 0
        // The temperature unit is the default, and roomTemp and unknown names keep it.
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
                // co2 is the only type whose step is above 1.
                defInterval = 100
            }
            "humidityState" -> {
                defMinValue = 0
                defMaxValue = 100
                defUnitId = R.string.hum_unit
            }
        }

        val minValue = deviceProperty?.min?.toInt() ?: defMinValue
        // Clamping works both ways: a device min of 50 for co2 is raised to 100, and a device max
        // of 60 for roomTemp is cut to 50.
        val pickedMin = if (minValue >= defMinValue) minValue else defMinValue
        val maxValue = deviceProperty?.max?.toInt() ?: defMaxValue
        val pickedMax = if (maxValue <= defMaxValue) maxValue else defMaxValue

        val pickedValues = mutableListOf<String>()
        // Values are listed as text from pickedMin upward by the step and stop at or below
        // pickedMax.
        for (i in pickedMin..pickedMax step defInterval) {
            pickedValues.add(i.toString())
        }

        return InputDevicePropRange(
            max = pickedMax,
            min = pickedMin,
            unit = defUnitId,
            step = defInterval,
            range = pickedValues
        )
    }

    /**
     * Scratch calendar in the default time zone, shared by isAllDay, isCrossDay and saveAllDay.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Records one threshold for a device's room-state input. When the device's first roomState
     * input already holds a property with the same name and condition, that property is replaced
     * by the new threshold. Otherwise a new ModeInput with this single property is appended to the
     * draft, even when the device already has a roomState input for another property or condition.
     * The callback runs on the background thread.
     */
    fun saveModeInputOfRoomState(
        deviceId: String,
        propName: String,
        condition: String,
        value: Int,
        callback: () -> Unit
    ) {
        GlobalScope.launch(Dispatchers.Default) {
            var modeInput: ModeInput? = null
            var modeInputProp: JsonObject? = null
            modeInputsFilterRoomState?.find { it.deviceId == deviceId }?.let {
                modeInput = it
                modeInput?.properties?.find {
                    it["property"].asString == propName
                            && it["condition"].asString == condition
                }?.let {
                    modeInputProp = it
                }
            }
            if (null == modeInputProp) {
                //设备没有有效输入参数
                val modeInput = ModeInput(
                    deviceId,
                    "roomState",
                    mutableListOf(parse.parse("{\"property\": \"$propName\",\"condition\": $condition,\"threshold\": $value}").asJsonObject)
                )
                if (editMode == 2)
                    currentModeEditInfo.condition?.inputs?.add(modeInput)
                else if (editMode == 1)
                    currentModeCreateInfo.condition?.inputs?.add(modeInput)
            } else {
                //设备已存在有效输入参数
                modeInput!!.properties.remove(modeInputProp)
                modeInput!!.properties.add(parse.parse("{\"property\": \"$propName\",\"condition\": $condition,\"threshold\": $value}").asJsonObject)
                //更新
                if (editMode == 2)
                    currentModeEditInfo.condition?.inputs?.apply {
                        // The input was edited in place, so this set writes the same object back
                        // at its own index.
                        indexOf(modeInput).let {
                            if (it > -1)
                                currentModeEditInfo.condition?.inputs?.set(it, modeInput!!)
                        }
                    }
                else if (editMode == 1)
                    currentModeCreateInfo.condition?.inputs?.apply {
                        indexOf(modeInput).let {
                            if (it > -1)
                                currentModeCreateInfo.condition?.inputs?.set(it, modeInput!!)
                        }
                    }
            }
            callback()
        }
    }

    /**
     * Start of the condition's active period as UTC text, taken from the draft or from
     * currentMode.
     */
    fun getEffectStart(): String? {
        return if (editMode == 2)
            currentModeEditInfo.condition?.start
        else if (editMode == 1)
            currentModeCreateInfo.condition?.start
        else
            currentMode?.condition?.start
    }

    fun getEffectEnd(): String? {
        return if (editMode == 2)
            currentModeEditInfo.condition?.end
        else if (editMode == 1)
            currentModeCreateInfo.condition?.end
        else
            currentMode?.condition?.end
    }

    /**
     * In the draft modes a missing condition or repeat throws. View mode returns null.
     */
    fun getEffectRepeat(): ModeRepeat? {
        return if (editMode == 2)
            currentModeEditInfo.condition?.repeat!!
        else if (editMode == 1)
            currentModeCreateInfo.condition?.repeat!!
        else
            currentMode?.condition?.repeat
    }

    /**
     * Builds the period text. An all-day period gives the repeat label alone. Otherwise it gives
     * the label, the start and end times as formatted by TimeUtil.getLocalDateTime joined by a
     * dash, and the next-day suffix when isCrossDay holds. Start and end must both be non-null,
     * since they pass through !!.
     */
    fun getEffectPeriodUIData(): String {
        runType
        val modeRepeatUI =
            getTimerRepeatUIData(getEffectRepeat())
        val start = getEffectStart()!!
        val end = getEffectEnd()!!
        var period = ""
        val allDay = isAllDay(start, end)
        val startTime = TimeUtil.getLocalDateTime(start, 11, 16)
        val endTime = TimeUtil.getLocalDateTime(end, 11, 16)
        if (allDay)
            period += getTimerRepeatStr(modeRepeatUI)
        else {
            period += "${getTimerRepeatStr(modeRepeatUI)} $startTime-$endTime"
            if (isCrossDay(start, end))
                period += "（第二天）"
        }
        return period
    }

    /**
     * A missing start or end counts as all day. Otherwise the UTC text is parsed and its time of
     * day is read in the calendar's default zone. So the pair saveAllDay writes, local 00:00:00
     * and 23:59:59, tests true, while any other pair, even 00:00:00 to 23:59:00, tests false.
     */
    fun isAllDay(start: String?, end: String?): Boolean {
        return if (start == null || end == null)
            true
        else {
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            calendar.time = sdf.parse(start)
            val startHour = calendar[Calendar.HOUR_OF_DAY]
            val startMinute = calendar[Calendar.MINUTE]
            val startSecond = calendar[Calendar.SECOND]

            calendar.time = sdf.parse(end)
            val endHour = calendar[Calendar.HOUR_OF_DAY]
            val endMinute = calendar[Calendar.MINUTE]
            val endSecond = calendar[Calendar.SECOND]

            startHour == 0
                    && startMinute == 0
                    && startSecond == 0
                    && endHour == 23
                    && endMinute == 59
                    && endSecond == 59
        }
    }

    /**
     * True when the end time of day comes before the start, compared by hour and then by minute in
     * the calendar's zone; seconds are ignored. 22:00 to 06:00 gives true, 08:30 to 08:15 gives
     * true, and 08:15 to 08:15 gives false.
     */
    fun isCrossDay(start: String, end: String): Boolean {
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        calendar.time = sdf.parse(start)
        val startHour = calendar[Calendar.HOUR_OF_DAY]
        val startMinute = calendar[Calendar.MINUTE]

        calendar.time = sdf.parse(end)
        val endHour = calendar[Calendar.HOUR_OF_DAY]
        val endMinute = calendar[Calendar.MINUTE]

        return if (startHour > endHour)
            true
        else
            startHour == endHour
                    && startMinute > endMinute
    }

    /**
     * Sets the draft's condition to repeat weekly on all seven days 0 through 6. View mode is
     * ignored.
     */
    fun saveEveryDay() {
        if (editMode == 2)
            currentModeEditInfo.condition?.repeat = ModeRepeat("weekly", mutableListOf(0, 1, 2, 3, 4, 5, 6))
        else if (editMode == 1)
            currentModeCreateInfo.condition?.repeat = ModeRepeat("weekly", mutableListOf(0, 1, 2, 3, 4, 5, 6))
    }

    /**
     * Sets the draft's period to 00:00:00 through 23:59:59 in the default zone, stored as UTC
     * text, on the date the calendar currently holds. Only the time of day matters to isAllDay.
     */
    fun saveAllDay() {
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        //开始
        calendar.set(year, month, day, 0, 0, 0)
        val strStart = sdf.format(calendar.time)
        //结束
        calendar.set(year, month, day, 23, 59, 59)
        val strEnd = sdf.format(calendar.time)
        if (editMode == 2) {
            currentModeEditInfo.condition?.start = strStart
            currentModeEditInfo.condition?.end = strEnd
        } else if (editMode == 1) {
            currentModeCreateInfo.condition?.start = strStart
            currentModeCreateInfo.condition?.end = strEnd
        }
    }

    fun saveEffectTimer(start: String, end: String, repeat: ModeRepeat) {
        // the draft keeps its own copy: the frequency list's entries are shared and edited in place
        val repeat = repeat.copy(extra = repeat.extra?.toMutableList())
        if (editMode == 2) {
            currentModeEditInfo.condition?.start = start
            currentModeEditInfo.condition?.end = end
            currentModeEditInfo.condition?.repeat = repeat
        } else if (editMode == 1) {
            currentModeCreateInfo.condition?.start = start
            currentModeCreateInfo.condition?.end = end
            currentModeCreateInfo.condition?.repeat = repeat
        }
    }

    /**
     * Returns the draft area for modes 1 and 2, currentMode's area for mode 0, and null for any
     * other editMode.
     */
    fun getArea(): ModeArea? =
        if (editMode == 2)
            currentModeEditInfo.area
        else if (editMode == 1)
            currentModeCreateInfo.area
        else if (editMode == 0)
            currentMode?.area
        else
            null

    /**
     * Turns the selected section rows into a new ModeArea on a background coroutine. With
     * isAllRoom false and nothing chosen, errorCallback receives a message and the draft keeps its
     * old area. Otherwise the area is stored in the draft, the draft's groups and devices are
     * pruned to it, and then callback runs. In view mode nothing is stored, but callback still
     * runs.
     */
    fun saveArea(isAllRoom: Boolean, floorRooms: List<FloorRoomSection>, callback: () -> Unit, errorCallback: (String) -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            val newArea = ModeArea()
            val area = newArea
            if (isAllRoom) {
                // floors is set to a new list in both branches, so the !! on it below never meets
                // null.
                area.all = true
                area.floors = ArrayList()
            } else {
                area.all = false
                area.floors = ArrayList()

                for (sectionRoom in floorRooms) {
                    if (sectionRoom.isHeader && sectionRoom.isSelect) {
                        // A selected header makes its floor whole, with an empty room list.
                        area.floors!!.add(AreaFloor(sectionRoom.floorId, true, ArrayList()))
                    } else if (!sectionRoom.isHeader && sectionRoom.isSelect) {
                        var floor =
                            area.floors?.firstOrNull { it.floorId == sectionRoom.floorId }
                        if (floor == null) {
                            val mFloor = AreaFloor(sectionRoom.floorId, false, ArrayList())
                            area.floors!!.add(mFloor)
                            floor = mFloor
                        }
                        // A room is listed only under a partial floor. This relies on each header
                        // coming before its rooms, as getSelectAreaFloorRoom orders them: once a
                        // header has made floor 2 whole, a selected room of floor 2 adds nothing.
                        if (floor.all == false) {
                            floor.roomIds?.add((sectionRoom.obj as FloorRoom).roomId)
                        }
                    }
                }
            }

            if (area.all == false && area.floors!!.size == 0) {
                errorCallback("请选择执行区域")
            } else {
                if (editMode == 2) {
                    currentModeEditInfo.area = area
                    // 更新设备信息
                    if (area.all == false) {
                        // Pruning is only needed for a partial area, because with all rooms
                        // nothing falls outside it.
                        updateGroupsAndDevices(area.floors!!)
                    }
                } else if (editMode == 1) {
                    currentModeCreateInfo.area = area
                    if (area.all == false) {
                        updateGroupsAndDevices(area.floors!!)
                    }
                }
                callback.invoke()
            }
        }
    }

    /**
     * 修改场景执行区域后，更新 场景-群组 和 场景-设备 中设备的列表
     */
    private suspend fun updateGroupsAndDevices(areaFloors: List<AreaFloor>) {
        // Must run after saveArea has stored the new area, because filterDeviceType reads it
        // through getArea. Groups are pruned first, one at a time, and then the device list.
        if (editMode == 2) {
            // 更新 场景-群组 信息中的设备
            currentModeEditInfo.ops?.get(0)?.groups?.forEach { group ->
                val switchObj =
                    group.properties?.firstOrNull { it.get("name").asString == "switch" }
                if (switchObj != null) {
                    // The group keeps only those of its device types that still have a device with
                    // a switch inside the new area. filterDeviceType reads the area stored just
                    // before this call and runs on its own coroutine; this coroutine waits for it, so
                    // the types are pruned before saveArea's callback runs. A switch property without a
                    // numeric value throws here.
                    val filtered = CompletableDeferred<Unit>()
                    filterDeviceType("switch", switchObj.get("value").asInt) { deviceTypeList ->
                        val types: MutableList<String> = ArrayList<String>()
                        if (group.type != null) {
                            for (type in group.type!!) {
                                val matchingType = deviceTypeList.find { it.type == type }
                                if (matchingType != null) {
                                    types.add(type)
                                }
                            }
                        }
                        group.type = types
                        filtered.complete(Unit)
                    }
                    filtered.await()
                }
            }

            // 更新 场景-设备 中的设备信息
            val deviceList: MutableList<ModeDeviceInfo> = mutableListOf()
            // Floors are matched by text, so device.floorId is compared through toString(). A
            // device is kept when its floor is wholly selected or its roomId is listed for that
            // floor. For example, with floor "1" whole and floor "2" limited to room A, a device in
            // floor 2 room B is dropped. Entries whose device is missing from deviceMap are
            // removed, and the list is replaced, not edited in place.
            currentModeEditInfo.ops?.get(0)?.devices?.forEach { i ->
                val device = MyApplication.deviceManager.deviceMap[i.deviceId] as Device?
                if (device != null) {
                    var floor =
                        areaFloors.firstOrNull { it.floorId == device.floorId.toString() }
                    if (floor?.all == true) {
                        deviceList.add(i)
                    } else if (floor != null && floor.roomIds?.contains(device.roomId) == true) {
                        deviceList.add(i)
                    }
                }
            }
            currentModeEditInfo.ops?.get(0)?.devices = deviceList
        } else if (editMode == 1) {
            // 更新 场景-群组 信息中的设备
            currentModeCreateInfo.ops?.get(0)?.groups?.forEach { group ->
                val switchObj =
                    group.properties?.firstOrNull { it.get("name").asString == "switch" }
                if (switchObj != null) {
                    // Same waiting pattern as the edit branch, for the create draft.
                    val filtered = CompletableDeferred<Unit>()
                    filterDeviceType("switch", switchObj.get("value").asInt) { deviceTypeList ->
                        val types: MutableList<String> = ArrayList<String>()
                        if (group.type != null) {
                            for (type in group.type!!) {
                                val matchingType = deviceTypeList.find { it.type == type }
                                if (matchingType != null) {
                                    types.add(type)
                                }
                            }
                        }
                        group.type = types
                        filtered.complete(Unit)
                    }
                    filtered.await()
                }
            }

            // 更新 场景-设备 中的设备信息
            val deviceList: MutableList<ModeDeviceInfo> = mutableListOf()
            // Same area filter as the edit branch. The create draft's device list is replaced with
            // the kept entries.
            currentModeCreateInfo.ops?.get(0)?.devices?.forEach { i ->
                val device = MyApplication.deviceManager.deviceMap[i.deviceId] as Device?
                if (device != null) {
                    var floor =
                        areaFloors.firstOrNull { it.floorId == device.floorId.toString() }
                    if (floor?.all == true) {
                        deviceList.add(i)
                    } else if (floor != null && floor.roomIds?.contains(device.roomId) == true) {
                        deviceList.add(i)
                    }
                }
            }
            currentModeCreateInfo.ops?.get(0)?.devices = deviceList
        }
    }

    /**
     * Builds the area picker rows on a background coroutine: one header row per floor, followed by
     * one row per room, with ids taken from floorIndex as text. When the area covers all rooms,
     * every row is unselected but full. Otherwise every row is selected; a floor is full when its
     * area entry is whole, and a room is full when its floor is full or its id is listed. For
     * example, with floor 2 limited to room r1, floor 2's header is not full, r1 is full and its
     * other rooms are not. A null area gives rows that are selected and not full.
     */
    fun getSelectAreaFloorRoom(callback: (MutableList<FloorRoomSection>) -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            val area = getArea()
            val floorRoom: MutableList<FloorRoomSection> = mutableListOf()
            MyApplication.homeManager.homeData?.floors?.forEach { floor ->
                val isFloorSelect: Boolean = !(area?.all == true)
                val isFloorFull: Boolean = if (area?.all != true) {
                    area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.all == true
                } else {
                    true
                }
                floorRoom.add(
                    FloorRoomSection(
                        true, floor.name,
                        floor.floorIndex.toString(),
                        isFloorSelect, isFloorFull
                    )
                )
                floor.rooms?.forEach { room ->
                    val isRoomSelect: Boolean = !(area?.all == true)
                    val isRoomFull: Boolean = if (!isFloorFull) {
                        area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.roomIds?.firstOrNull { it == room._id } != null
                    } else {
                        true
                    }
                    floorRoom.add(
                        FloorRoomSection(
                            false,
                            FloorRoom(floor.floorIndex.toString(), room._id, room.name),
                            floor.floorIndex.toString(),
                            isRoomSelect, isRoomFull
                        )
                    )
                }
            }
            callback.invoke(floorRoom)
        }
    }

    /**
     * 获取当前的场景设备列表
     */
    val modeDeviceInfoList: MutableList<ModeDeviceInfo> get() {
        // Returns the first option's device list itself, from the draft or from currentMode, and
        // throws NullPointerException when that list is null. editMode values outside 0 to 2 get a
        // new empty list.
        var l: MutableList<ModeDeviceInfo>? = null
        if (editMode == 2) {
            l = currentModeEditInfo.ops?.get(0)?.devices
            if (l != null) {
                return l
            }
            throw NullPointerException()
        } else if (editMode == 1) {
            l = currentModeCreateInfo.ops?.get(0)?.devices
            if (l != null) {
                return l
            }
            throw NullPointerException()
        } else if (editMode == 0) {
            l = currentMode?.ops?.get(0)?.devices
            if (l != null) {
                return l
            }
            throw NullPointerException()
        } else {
            return mutableListOf()
        }
    }

    /**
     * 保存选中的设备列表
     */
    fun saveModeDeviceInfoList(
        selectedModeDeviceMap: LinkedHashMap<String, ModeDeviceInfo>,
        callback: () -> Unit
    ) {
        // Replaces the draft's device list with the map's values in insertion order. View mode
        // stores nothing, and the callback runs on the background thread in every mode.
        GlobalScope.launch(Dispatchers.Default) {
            val modeDeviceList = getSelectedList(selectedModeDeviceMap)
            when (editMode) {
                2 -> {
                    currentModeEditInfo.ops?.get(0)?.devices = modeDeviceList
                }
                1 -> {
                    currentModeCreateInfo.ops?.get(0)?.devices = modeDeviceList
                }
            }
            callback()
        }
    }

    /**
     * Keeps only the map's values, in the LinkedHashMap's iteration order; the keys are dropped.
     */
    private fun getSelectedList(selectedMap: LinkedHashMap<String, ModeDeviceInfo>): MutableList<ModeDeviceInfo> {
        val selectList: List<Pair<String, ModeDeviceInfo>> = selectedMap.toList()
        val modeSet = ArrayList<ModeDeviceInfo>()
        for (modeDeviceInfoPair in selectList) {
            modeSet.add(modeDeviceInfoPair.second)
        }
        return modeSet
    }

    /**
     * Only edit mode removes the entry and calls the callback. In any other mode neither happens.
     */
    fun removeModeDeviceInfo(item: ModeDeviceInfo, callback: () -> Unit) {
        when (editMode) {
            2 -> {
                currentModeEditInfo.ops?.get(0)?.devices?.remove(item)
                callback()
            }
        }
    }


    /**
     * Removes by equals from the draft's device list in create or edit mode.
     */
    fun deleteOpsDevice(modeDeviceInfo: ModeDeviceInfo) {
        when (editMode) {
            2 -> {
                currentModeEditInfo.ops?.get(0)?.devices?.remove(modeDeviceInfo)
            }
            1 -> {
                currentModeCreateInfo.ops?.get(0)?.devices?.remove(modeDeviceInfo)
            }
        }
    }

    //查看当前模式是否可以执行
    fun checkRunAction(): Boolean {
        // A mode can run when any group lists at least one device type, or when the device list is
        // not empty. The device list is read through modeDeviceInfoList, so in modes 0 to 2 a null
        // list throws instead of returning false.
        val modeGroups = getOpsGroups()
        if (modeGroups != null) {
            for (group in modeGroups) {
                if (group.type?.size ?: 0 > 0) {
                    return true
                }
            }
        }
        if (modeDeviceInfoList.size > 0) {
            return true
        }
        return false
    }

    /**
     * Returns the first option's group list itself. It returns null when that list is missing or
     * when editMode is outside 0 to 2.
     */
    fun getOpsGroups(): MutableList<ModeGroupInfo>? {
        when (editMode) {
            2 -> {
                return currentModeEditInfo.ops?.get(0)?.groups
            }
            1 -> {
                return currentModeCreateInfo.ops?.get(0)?.groups
            }
            0 -> {
                return currentMode?.ops?.get(0)?.groups
            }
        }
        return null
    }

    fun saveOpsGroups(
        propName: String,
        propValue: Int,
        selectedModeGroup: MutableList<DeviceTypeWithCheckedStatus>,
        callback: () -> Unit
    ) {
        // A group is identified by one property pair, for example switch with value 1. If a group
        // with that pair exists, its types are replaced by the type of every entry in
        // selectedModeGroup; otherwise a new group is appended with those types and that single
        // property. The entries' checked flags are not read. Group property values must be
        // numeric, since they are read with asInt.
        GlobalScope.launch(Dispatchers.Default) {
            var findGroup: ModeGroupInfo? = null
            when (editMode) {
                2 -> {
                    val ops = currentModeEditInfo.ops
                    val groups = ops?.get(0)?.groups
                    if (ops != null && groups != null) {
                        for (group in groups) {
                            val findProperty = group.properties?.find {
                                it["name"].asString == propName && it["value"].asInt == propValue
                            }
                            if (findProperty != null) {
                                findGroup = group
                                break
                            }
                        }
                    }
                    if (findGroup == null) { //还没有该控制项的设备列表 新增
                        val typeList = ArrayList<String>()
                        for (deviceTypeItem in selectedModeGroup) {
                            typeList.add(deviceTypeItem.type)
                        }
                        val propertyList = ArrayList<JsonObject>()
                        val jsonObj =
                            parse.parse("{\"name\": \"$propName\",\"value\": $propValue}").asJsonObject
                        propertyList.add(jsonObj)
                        // Nothing is added when the first option has no group list.
                        currentModeEditInfo.ops?.get(0)?.groups?.add(ModeGroupInfo(typeList, propertyList))
                    } else {
                        // The type list is cleared and refilled in place, so the group object and
                        // its properties stay the same.
                        findGroup?.type?.clear()
                        for (deviceTypeItem in selectedModeGroup) {
                            findGroup?.type?.add(deviceTypeItem.type)
                        }
                    }
                }
                1 -> {
                    val ops = currentModeCreateInfo.ops
                    val groups = ops?.get(0)?.groups
                    if (ops != null && groups != null) {
                        for (group in groups) {
                            val findProperty = group.properties?.find {
                                it["name"].asString == propName && it["value"].asInt == propValue
                            }
                            if (findProperty != null) {
                                findGroup = group
                                break
                            }
                        }
                    }
                    if (findGroup == null) { //还没有该控制项的设备列表 新增
                        val typeList = ArrayList<String>()
                        for (deviceTypeItem in selectedModeGroup) {
                            typeList.add(deviceTypeItem.type)
                        }
                        val propertyList = ArrayList<JsonObject>()
                        val jsonObj =
                            parse.parse("{\"name\": \"$propName\",\"value\": $propValue}").asJsonObject
                        propertyList.add(jsonObj)
                        currentModeCreateInfo.ops?.get(0)?.groups?.add(ModeGroupInfo(typeList, propertyList))
                    } else {
                        findGroup?.type?.clear()
                        for (deviceTypeItem in selectedModeGroup) {
                            findGroup?.type?.add(deviceTypeItem.type)
                        }
                    }
                }
            }
            callback()
        }
    }


    fun deleteOpsGroup(
        propName: String,
        propValue: Int,
        callback: () -> Unit
    ) {
        // Removes only the first group carrying the given name and value pair. The callback runs
        // on the background thread even when no group matched.
        GlobalScope.launch(Dispatchers.Default) {
            var groupToBeRemoved: ModeGroupInfo? = null
            if (editMode == 2) {
                groupToBeRemoved = currentModeEditInfo.ops?.get(0)?.groups?.firstOrNull { group ->
                    group.properties?.any { property -> property["name"].asString == propName && property["value"].asInt == propValue } ?: false
                }
                if (groupToBeRemoved != null)
                    currentModeEditInfo.ops?.get(0)?.groups?.remove(groupToBeRemoved)
            }
            else if (editMode == 1) {
                groupToBeRemoved = currentModeCreateInfo.ops?.get(0)?.groups?.firstOrNull { group ->
                    group.properties?.any {
                        property ->
                        property["name"].asString == propName && property["value"].asInt == propValue
                    } ?: false
                }
                if (groupToBeRemoved != null)
                    currentModeCreateInfo.ops?.get(0)?.groups?.remove(groupToBeRemoved)
            }
            callback()
        }
    }

    fun filterDeviceType(
        propName: String,
        propValue: Int,
        callback: (List<DeviceTypeWithCheckedStatus>) -> Unit
    ) {
        // Offers the eight device types that can be grouped. Each is checked when the group
        // holding this property pair already lists it. It collects the ids of devices inside the
        // current area whose template has propName, and passes only types with at least one such
        // device to the callback on a background thread. For an area of floor 1 limited to room A,
        // a bulb in A with a switch property makes the bulb entry appear with that id, while a
        // bulb in room B is not counted.
        GlobalScope.launch(Dispatchers.Default) {
            val area = getArea()
            // Only the first group with this pair decides the checked flags.
            val group = getOpsGroups()?.firstOrNull { group -> group.properties?.any { property -> property["name"].asString == propName && property["value"].asInt == propValue } ?: false }

            val deviceTypesList = mutableListOf(
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.AIR_COND.value, R.string.air_cond, (group?.type?.contains(DeviceConfig.Device_Type.AIR_COND.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.FRESH_AIR.value, R.string.fresh_air, (group?.type?.contains(DeviceConfig.Device_Type.FRESH_AIR.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.FLOOR_HEAT.value, R.string.floor_heat, (group?.type?.contains(DeviceConfig.Device_Type.FLOOR_HEAT.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.BULB.value, R.string.bulb, (group?.type?.contains(DeviceConfig.Device_Type.BULB.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.CURTAIN.value, R.string.curtain, (group?.type?.contains(DeviceConfig.Device_Type.CURTAIN.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.DEHUMIDIFIER.value, R.string.dehumidifier, (group?.type?.contains(DeviceConfig.Device_Type.DEHUMIDIFIER.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.AIR_HUMIDIFIER.value, R.string.air_humidifier, (group?.type?.contains(DeviceConfig.Device_Type.AIR_HUMIDIFIER.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.SPEAKER.value, R.string.speaker, (group?.type?.contains(DeviceConfig.Device_Type.SPEAKER.value)) == true, arrayListOf())
            )

            // A floor is visited when the area covers all rooms or has an entry for it. A room is
            // visited when the area covers all rooms, when its floor entry is whole, or when its
            // id is listed. A null area matches no floor, so the result is then empty.
            MyApplication.homeManager.homeData?.floors?.forEach { floor ->
                if (area?.all != true && area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() } == null) return@forEach
                floor.rooms?.forEach { room ->
                    if (area?.all != true && area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.all != true
                            && area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.roomIds?.contains(room._id) != true
                            ) return@forEach
                    room.devices?.forEach { deviceId ->
                        val device = (MyApplication.deviceManager.deviceMap[deviceId] as Device?) ?: return@forEach
                        if (device.properties?.get(propName) != null)
                            // Devices whose type is not one of the eight entries are skipped.
                            deviceTypesList.firstOrNull { it.type == device.type }?.deviceIds?.add(device._id)
                    }
                }
            }
            callback(deviceTypesList.filter { item -> (item.deviceIds?.size ?: 0) > 0 }.toMutableList())
        }
    }


    //默认属性字段
    private val deviceDefaultPropertyNames by lazy {
        arrayOf(
            "operate",
            "switch",
            "mode",
            "speed",
            "position",
            "setTemp"
        )
    }


    /**
     * Lists, on a background coroutine, the devices inside the current area that can be added to a
     * mode, grouped by floor name and room name. Only types that are keys of
     * deviceTypeInRoomSelect count. A device already in the mode's device list is checked and
     * carries that same ModeDeviceInfo; the others get a new unchecked entry with no properties.
     * Rooms and floors without such devices are left out, and as in filterDeviceType a null area
     * gives an empty list.
     */
    fun filterDevice(callback: (List<DeviceCategory>) -> Unit){
        GlobalScope.launch(Dispatchers.Default) {
            val area = getArea()
            val deviceList = mutableListOf<DeviceCategory>()
            val homeDataQuery = MyApplication.homeManager.homeData
            homeDataQuery?.floors?.forEach { floor ->
                if(area?.all != true &&
                    area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() } == null){
                    //如果模式的areas 没有该楼层
                    return@forEach
                }

                val roomCategories = mutableListOf<RoomDetail>()

                floor.rooms?.forEach { room ->
                    if(area?.all != true && area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.all != true){
                        //如果有all 可以不管floor 如果没有all 要判断roomIds 是否包含
                        val floorSelectInfo = area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }
                        val roomIds = floorSelectInfo?.roomIds
                        // A partial floor skips every room not listed in its roomIds, and a floor
                        // entry without roomIds skips all its rooms.
                        if(floorSelectInfo == null || roomIds == null || !roomIds.contains(room._id)){
                            return@forEach
                        }
                    }
                    val devices = mutableListOf<DeviceWithCheckedStatus>()
                    room.devices?.forEach { deviceId ->
                        val device = MyApplication.deviceManager.deviceMap[deviceId]
                        if(device != null && deviceTypeInRoomSelect.containsKey(device.type)){
                            // modeDeviceInfoList is read for every device and throws when the
                            // first option's device list is null.
                            val modeDeviceInfo = modeDeviceInfoList.find {
                                it.deviceId == deviceId
                            }
                            if(modeDeviceInfo != null){
                                devices.add(DeviceWithCheckedStatus(true,modeDeviceInfo))
                            }else{
                                devices.add(DeviceWithCheckedStatus(false,ModeDeviceInfo(deviceId, mutableListOf())))
                            }
                        }
                    }
                    if(devices.size > 0){
                        roomCategories.add(RoomDetail(room.name,devices))
                    }
                }
                if(roomCategories.size > 0){
                    deviceList.add(DeviceCategory(floor.name,roomCategories))
                }
            }

            callback.invoke(deviceList)
        }
    }

    private fun getDeviceDefaultProperties(device: Device): List<JsonObject> {
        val defaultProperties = mutableListOf<JsonObject>()
        val hasPostion = device.properties?.get("position") != null
        val isDefaultAdd = device.type == DeviceConfig.Device_Type.CURTAIN.value && !(hasPostion)
        device.properties?.forEach{
            transformProperty(it.value,isDefaultAdd)?.let {property ->
                defaultProperties.add(property)
            }
        }
        return defaultProperties
    }

    /*
    * 设置模式中操作属性 根据属性名称 转换成指定格式
    * property 属性
    * isDefaultAdd，默认添加
    * */
    private fun transformProperty(property: TemplateProperty,isDefaultAdd: Boolean): JsonObject? {
        var propertyJsonStr = ""
        if(deviceDefaultPropertyNames.contains(property.name)){
            propertyJsonStr = when(property.name){
                "operate" -> {
                    if(isDefaultAdd){
                        "{\"name\": \"operate\",\"value\": ${Integer.parseInt(property.value)}}"
                    }else{
                        ""
                    }
                }
                "switch" -> "{\"name\": \"switch\",\"value\": ${Integer.parseInt(property.value)}}"
                "mode" -> "{\"name\": \"mode\",\"value\": ${Integer.parseInt(property.value)}}"
                "speed" -> "{\"name\": \"speed\",\"value\": ${Integer.parseInt(property.value)}}"
                "position" -> "{\"name\": \"position\",\"value\": ${Integer.parseInt(property.value)}}"
                "setTemp" -> "{\"name\": \"setTemp\",\"value\": ${Integer.parseInt(property.value)}}"
                else -> ""
            }
        }
        return if(propertyJsonStr.isNotEmpty()){
            val jsonObject = parse.parse(propertyJsonStr)
            jsonObject.asJsonObject
        }else{
            null
        }
    }

    /**
     * Empties the mode list data and the home picks. currentMode, editMode and the two drafts are
     * left as they are. modeList is emptied in place, which also empties a list handed to initData
     * earlier, since that list is the same object.
     */
    fun clear(){
        homeMode1 = null
        homeMode2 = null
        modeMap.clear()
        manualModeIdList.clear()
        autoModeIdList.clear()
        modeList.clear()
    }
}
