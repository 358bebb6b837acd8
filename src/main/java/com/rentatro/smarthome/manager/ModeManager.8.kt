package com.rentatro.smarthome.manager

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.ModeArea
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.mode.ModeRepeat
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.util.TimeUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ModeManager {

    private var currentMode: Mode? = null

    /**
     * A value of 2 selects currentModeEditInfo and 1 selects currentModeCreateInfo. Any other
     * value leaves the save methods without effect, and the getters fall back to currentMode.
     */
    var editMode = 0

    var currentModeCreateInfo = ModeCreateInfo()

    var currentModeEditInfo = ModeEditInfo()

    val parse = JsonParser()

    /**
     * sdf and calendar are shared by isAllDay, isCrossDay and saveAllDay. Each call changes
     * calendar.time, so these calls must not run at the same time.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    private val calendar = Calendar.getInstance()

    fun saveModeInputOfRoomState(
        deviceId: String,
        propName: String,
        condition: String,
        value: Int,
        callback: () -> Unit
    ) {
        // The work runs on Dispatchers.Default, so callback is invoked on that background thread
        // and only after the inputs list has been updated.
        GlobalScope.launch(Dispatchers.Default) {
            var modeInput: ModeInput? = null
            var modeInputProp: JsonObject? = null
            // An existing entry matches only when the device id, property and condition all match.
            // Matching on the device id alone means a new ModeInput is added.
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
                        // The object was already changed in place, so set() writes back the same
                        // instance. When it is not in the inputs list, indexOf gives -1 and
                        // nothing is written.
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

    fun getEffectRepeat(): ModeRepeat? {
        return if (editMode == 2)
            // This throws when the condition or its repeat is null while creating or editing.
            currentModeEditInfo.condition?.repeat!!
        else if (editMode == 1)
            currentModeCreateInfo.condition?.repeat!!
        else
            currentMode?.condition?.repeat
    }

    fun getEffectPeriodUIData(): String {
        getRunType()
        val modeRepeatUI =
            getTimerRepeatUIData(getEffectRepeat())
        val start = getEffectStart()!!
        val end = getEffectEnd()!!
        var period = ""
        val allDay = isAllDay(start, end)
        // Positions 11 to 16 of a "yyyy-MM-ddTHH:mm:ssZ" string cover HH:mm. For example,
        // "...T08:30:00Z" gives "08:30".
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

    fun isAllDay(start: String?, end: String?): Boolean {
        // A missing start or end counts as all day.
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

    fun isCrossDay(start: String, end: String): Boolean {
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        calendar.time = sdf.parse(start)
        val startHour = calendar[Calendar.HOUR_OF_DAY]
        val startMinute = calendar[Calendar.MINUTE]

        calendar.time = sdf.parse(end)
        val endHour = calendar[Calendar.HOUR_OF_DAY]
        val endMinute = calendar[Calendar.MINUTE]

        // An end earlier in the day than the start means the period runs past midnight. For
        // example, 22:00 to 06:00 gives true, while 08:30 to 08:30 gives false. Seconds are
        // ignored.
        return if (startHour > endHour)
            true
        else
            startHour == endHour
                    && startMinute > endMinute
    }

    fun saveEveryDay() {
        if (editMode == 2)
            // Weekdays 0 to 6 list all seven days.
            currentModeEditInfo.condition?.repeat = ModeRepeat("weekly", mutableListOf(0, 1, 2, 3, 4, 5, 6))
        else if (editMode == 1)
            currentModeCreateInfo.condition?.repeat = ModeRepeat("weekly", mutableListOf(0, 1, 2, 3, 4, 5, 6))
    }

    fun saveAllDay() {
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // The day comes from whatever time calendar last held, either from its creation or from
        // the last parse. Only the span from 00:00:00 to 23:59:59 matters to isAllDay.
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

    fun getArea(): ModeArea? =
        if (editMode == 2)
            currentModeEditInfo.area
        else if (editMode == 1)
            currentModeCreateInfo.area
        else if (editMode == 0)
            currentMode?.area
        else
            null
}
