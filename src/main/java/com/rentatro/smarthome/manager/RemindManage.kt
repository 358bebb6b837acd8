package com.rentatro.smarthome.manager

import android.util.Log
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.deviceAlarm.UnReadInfo
import com.rentatro.smarthome.beans.remind.Remind
import com.rentatro.smarthome.beans.remind.ReminderStatus
import com.rentatro.smarthome.beans.remind.ReminderUI
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Device reminders (floor heat low-temperature protection, filter cleaning, water processor
 * upkeep, low battery), grouped into the lists the message centre shows. Callbacks run on an IO
 * thread.
 */
class RemindManage {

    /**
     * Reminder types. FLOOR_HEAT, AIR_COND, FRESH_AIR, WATER and LOW_POWER are the lists of the
     * message centre, named as the unread counts name them. The water processor's backflush and
     * filter reminders (a filter's key is the device type followed by the property name, as
     * RemindAdapter builds it) are all listed under WATER.
     */
    enum class DEVICE_REMIND(val value: String) {
        FLOOR_HEAT("setProt"),
        AIR_COND("__cleanFilter_air_cond"),
        FRESH_AIR("__cleanFilter_fresh_air"),
        WATER("waterReminder"),
        WATER_BACKFLUSH("__backFlush"),
        WATER_CB_FILTER("water_processCB"),
        WATER_CF_FILTER("water_processCF"),
        WATER_RO_FILTER("water_processRO"),
        LOW_POWER("batteryAlarm")
    }

    /**
     * Reminders per list type (DEVICE_REMIND values). A list a device supports is present, with no
     * reminders, before the first getRemind.
     */
    val typesMap = mutableMapOf<String, ReminderUI>()

    /**
     * The list a reminder of this property belongs to: the DEVICE_REMIND value equal to the
     * property name, to the name followed by "_" and the device type, or to the device type
     * followed by the name; the water processor's reminders go to WATER. Null for a property
     * that names no reminder.
     */
    private fun getRemindType(propertyName: String, devType: String?): String? {
        val remindType = DEVICE_REMIND.values().firstOrNull {
            it.value == propertyName || it.value == "${propertyName}_$devType" || it.value == "$devType$propertyName"
        }
        return when (remindType) {
            null -> null
            DEVICE_REMIND.WATER_BACKFLUSH, DEVICE_REMIND.WATER_CB_FILTER,
            DEVICE_REMIND.WATER_CF_FILTER, DEVICE_REMIND.WATER_RO_FILTER -> DEVICE_REMIND.WATER.value
            else -> remindType.value
        }
    }

    /**
     * Called for every property of every device template: a property that names a reminder
     * registers its (still empty) list.
     */
    fun setTypes(propertyName: String) {
        getRemindType(propertyName, null)?.let { type ->
            if (typesMap[type] == null) {
                typesMap[type] = ReminderUI(type, 0, mutableListOf())
            }
        }
    }

    /**
     * Loads the reminders and regroups them into typesMap; registered lists without reminders are
     * kept empty. A reminder that names no list is kept under its property name.
     */
    fun getRemind(
        userId: String,
        token: String,
        responseListener: (Map<String, ReminderUI>) -> Unit,
        disposeErrorListener: (ErrorResponse) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = apiService.getRemind(userId, token)
                if (response.status == "success") {
                    val reminds = response.data.groupBy { remind: Remind ->
                        getRemindType(remind.propertyName, remind.devType) ?: remind.propertyName
                    }
                    typesMap.keys.toList().forEach { type ->
                        typesMap[type] = ReminderUI(type, 0, mutableListOf())
                    }
                    reminds.forEach { (type, datas) ->
                        typesMap[type] = ReminderUI(type, datas.size, datas)
                    }
                    responseListener(typesMap)
                } else {
                    disposeErrorListener(ErrorResponse("获取设备提醒失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                disposeErrorListener(ErrorResponse("", e))
            }
        }
    }

    /**
     * Unread reminders of a list, from the unread counts; WATER counts the backflush and the
     * filter reminders. Null before the counts are loaded or for another type.
     */
    fun getUnReadNum(type: String?): Int? {
        val unReadData = MyApplication.alarmManager.unReadData ?: return null
        return when (type) {
            DEVICE_REMIND.FLOOR_HEAT.value -> unReadData.setProt
            DEVICE_REMIND.AIR_COND.value -> unReadData.__cleanFilter_air_cond
            DEVICE_REMIND.FRESH_AIR.value -> unReadData.__cleanFilter_fresh_air
            DEVICE_REMIND.WATER.value -> unReadData.waterReminder + unReadData.__backFlush
            DEVICE_REMIND.LOW_POWER.value -> unReadData.batteryAlarm
            else -> null
        }
    }

    /**
     * One entry per reminder of the list, to mark them read with AlarmManage.updateUnread.
     */
    fun getUnReadInfos(reminderUI: ReminderUI?): MutableList<UnReadInfo>? {
        return reminderUI?.datas?.mapTo(mutableListOf()) { remind ->
            UnReadInfo(remind.deviceId, remind.propertyName, remind.reportedAt, false)
        }
    }

    /**
     * Sets a reminder's status (1 = dealt with) on the server and, on success, in typesMap, which
     * the message centre shows again when the reminder screen returns.
     */
    fun updateRemind(
        userId: String,
        token: String,
        remindId: String,
        status: Int,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = apiService.updateRemind(remindId, ReminderStatus(status), userId, token)
                if (response.get("status").asString == "success") {
                    typesMap.values.forEach { reminderUI ->
                        reminderUI.datas.find { it._id == remindId }?.status = status
                    }
                    successCallback()
                } else {
                    errorCallback(ErrorResponse("更新设备提醒失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    fun clear() {
        typesMap.clear()
    }
}
