package com.rentatro.smarthome.manager

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.AreaFloor
import com.rentatro.smarthome.beans.mode.FailFloorRoom
import com.rentatro.smarthome.beans.mode.InputDeviceCategory
import com.rentatro.smarthome.beans.mode.InputRoomState
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.ModeArea
import com.rentatro.smarthome.beans.mode.ModeCondition
import com.rentatro.smarthome.beans.mode.ModeIcon
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.mode.ModeRepeat
import com.rentatro.smarthome.beans.mode.ModeRepeatUI
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.mode.server.ModeOptionInfo
import com.rentatro.smarthome.beans.mode.server.ModeTimerInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

class ModeManager {

    var modeList = mutableListOf<Mode>()

    var manualModeIdList = mutableListOf<String>()

    var autoModeIdList = mutableListOf<String>()





    /**
     * Rebuilds the per-mode failure summary and indexes every mode by id and run type. modeList
     * ends up as the same list object passed in, so later changes to srcModeList show through it.
     */
    fun initData(srcModeList: MutableList<Mode>) {
        clear()
        for (mode in srcModeList) {
            /**
             * 对所有设备进行过滤，判断有无failedDetails
             */
            // 取出失败模式设备详情
            val lastRunAck = mode.lastRunAck

            // A result of 0 means the last run succeeded, so any old summary is dropped. A null
            // lastRunAck falls to the else branch, where the safe calls do nothing.
            if (lastRunAck?.result == 0) {
                lastRunAck?.failedDetails = null
            } else {
                //运行失败
                lastRunAck?.details?.let { detailInfoList ->
                    for (detailInfo in detailInfoList) {
                        // Only failed entries count. Devices the deviceManager doesn't know are
                        // skipped.
                        if (detailInfo.result != 0) {
                            val device = MyApplication.deviceManager.deviceMap[detailInfo.deviceId]
                            if (device != null) {
                                if (lastRunAck.failedDetails == null) {
                                    lastRunAck.failedDetails = mutableMapOf<String, MutableMap<String, FailFloorRoom>>()
                                }
                                if (lastRunAck.failedDetails?.get(device.type) == null) {
                                    // A failed device must have a type; a null type throws here.
                                    lastRunAck.failedDetails?.put(device.type!!, mutableMapOf<String, FailFloorRoom>())
                                }
                                if (device.floorId != null && device.roomId != null) {
                                    // The key joins the two ids as text, e.g. floorId 2 and roomId
                                    // 15 give "215". Devices without both ids still get a type
                                    // entry but no floor-room entry.
                                    val floorRoomKey = "" + device.floorId + device.roomId
                                    // Several failed devices in the same type and room produce one
                                    // entry, named after the first one seen.
                                    if (lastRunAck.failedDetails?.get(device.type)?.get(floorRoomKey) == null) {
                                        lastRunAck.failedDetails?.get(device.type)?.put(floorRoomKey, FailFloorRoom(device.floorName?:"", device.roomName?:""))
                                    }

                                }
                            }
                        }
                    }
                }
            }
            // With duplicate ids the later mode replaces the earlier one in modeMap, but both ids
            // still go into the id lists.
            modeMap[mode._id] = mode

            // Anything other than "manual", including an empty or null run type, is treated as
            // automatic.
            if (mode.runType == MANUAL) {
                manualModeIdList.add(mode._id)
            } else {
                autoModeIdList.add(mode._id)
            }
        }
        modeList = srcModeList
    }

    /**
     * Picks the two modes shown on the home screen, preferring manual modes in list order.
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
                // With at least two modes and exactly one manual, at least one non-manual mode
                // exists, so index 0 is present.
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

    var modeIconList: List<ModeIcon> = mutableListOf<ModeIcon>()

    /**
     * 操作类型
     */
    companion object {
        const val TIMER = "timer"
        const val CONDITION = "condition"
        const val MANAGE = 200
        const val DEVICE_STATE = "deviceState"
        const val ROOM_STATE = "roomState"
        const val MANUAL = "manual"
        const val AUTO = "auto"

        const val OPERAND_AND = "and"
        const val OPERAND_OR = "or"

        const val VIEW = 0
        const val CREATE = 1
        const val EDIT = 2
        const val MODE_ICON_ID = "scene_default"

        const val REQUEST_ADD = 201
        const val REQUEST_EDIT = 201

        const val createdModeType = "createdModeType"
    }

    val parse = JsonParser()
    val gson: Gson = Gson()
    /**
     * The 'Z' is literal text, not a zone conversion; the output is real UTC only once timeZone is
     * set to UTC.
     */
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    val c: Calendar = Calendar.getInstance()

    /**
     * Day numbers run from 0 for Sunday to 6 for Saturday, the same numbering the repeat day lists
     * use.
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
     */
    private val modeRepeatUIList: List<ModeRepeatUI> = mutableListOf<ModeRepeatUI>(
            ModeRepeatUI(R.string.once, ModeRepeat("once", mutableListOf(),"-1"), false),
            ModeRepeatUI(R.string.daily, ModeRepeat("weekly", mutableListOf(0, 1, 2, 3, 4, 5, 6),"-1"), false),
            ModeRepeatUI(R.string.working_day, ModeRepeat("weekly", mutableListOf(1, 2, 3, 4, 5),"-1"), false),
            ModeRepeatUI(R.string.weekend, ModeRepeat("weekly", mutableListOf(0, 6),"-1"), false),
            ModeRepeatUI(R.string.custom, ModeRepeat("weekly", mutableListOf(),"-1"), false)
    )

    private val inputDeviceOfRoomStateList: List<InputRoomState> = mutableListOf(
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
    private val deviceTypeNames: Map<String, Int> = mutableMapOf(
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
     * Resets the shared create draft. homeId and serial stay null when no home data is loaded.
     */
    fun initModeCreateInfo() {
        currentModeCreateInfo.name = ""
        currentModeCreateInfo.homeId = MyApplication.homeManager.homeData?.home?.homeId
        currentModeCreateInfo.serial = MyApplication.homeManager.homeData?.home?.hubSN
        currentModeCreateInfo.iconUrl = MODE_ICON_ID
        currentModeCreateInfo.shared = false
        currentModeCreateInfo.runType =""
        currentModeCreateInfo.enable = true
        // This also changes sdf for every later user of this instance.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val startTime = sdf.format(Date())
        currentModeCreateInfo.timer = ModeTimerInfo(
            startTime,
            null,
            null,
            ModeRepeat()
        )
        currentModeCreateInfo.area = ModeArea(true, mutableListOf<AreaFloor>())
        // The draft starts with one empty operation.
        currentModeCreateInfo.ops = mutableListOf<ModeOptionInfo>(ModeOptionInfo())
        // The condition defaults to every day of the week, with its inputs joined by AND.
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

}
