package com.rentatro.smarthome.manager

import android.util.Log
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.beans.deviceAlarm.AlarmDevice
import com.rentatro.smarthome.beans.deviceAlarm.AlarmFloorData
import com.rentatro.smarthome.beans.deviceAlarm.AlarmGroupEditInfo
import com.rentatro.smarthome.beans.deviceAlarm.UnReadData
import com.rentatro.smarthome.beans.deviceAlarm.UnReadInfo
import com.rentatro.smarthome.beans.deviceAlarm.UnhandledAlarmInfo
import com.rentatro.smarthome.beans.infrared.DeviceAlarmDetailResponse
import com.rentatro.smarthome.beans.unread.UnReadResponse
import com.rentatro.smarthome.message.deviceAlarm.AlarmEditResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.SPUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Device alarms: the unread counts of the alarm and reminder categories, the unhandled alarms per
 * device and the per-device alarm summary of the floors. The request bodies of the list calls are
 * the top-level functions in GetAlarmList.kt, GetAlarmDetail.kt, GetDeviceDetailAlarm.kt,
 * GetDeviceGroupAlarm.kt and DeleteAlarmById.kt. Unless a member says otherwise, its callbacks run
 * on an IO thread, so callers switch threads before touching views.
 */
class AlarmManage {

    /**
     * The last unread counts from getUnread; null until the first answer.
     */
    private var unReadResponse: UnReadResponse? = null

    /**
     * Unread counts per category (alarmUnreadNum, infraUnreadNum, lockUnreadNum, setProt, …),
     * read by the home badge, the message centre and the alarm screens.
     */
    val unReadData get() = unReadResponse?.data

    /**
     * Alarm summary per device id (total, handled, last unhandled/handled alarm), filled by
     * getFloorsAlarm.
     */
    val deviceAlarmDetails = mutableMapOf<String, AlarmDevice>()

    /**
     * Unhandled alarms per device id, filled by getUnhandledAlarm.
     */
    private val unhandledAlarms = mutableMapOf<String, MutableList<Alarm>>()

    /**
     * Loads the unread counts. The infrared and lock counts are asked for the first "security" and
     * the first "lock" device; a missing type sends an empty id. Posts "alarm_unread" once the
     * counts are stored. Failures are only logged.
     */
    fun getUnread(userId: String, token: String) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val infraDeviceId = MyApplication.deviceManager.deviceTypeMap["security"]?.get(0) ?: ""
                val lockDeviceId = MyApplication.deviceManager.deviceTypeMap["lock"]?.get(0) ?: ""
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = apiService.getUnread(infraDeviceId, lockDeviceId, userId, token)
                if (response.status == "success") {
                    unReadResponse = response
                    EventBus.getDefault().post(MessageWrap.getInstance("alarm_unread"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
            }
        }
    }

    /**
     * getUnread with the userId and token stored at login.
     */
    fun setUnReadAlarm() {
        val userId = SPUtils.get(MyApplication.application, "userId", "") as String
        val token = SPUtils.get(MyApplication.application, "token", "") as String
        getUnread(userId, token)
    }

    /**
     * Marks the given alarms or reminders read, then reloads the unread counts (which posts
     * "alarm_unread"). complete runs on the main thread once the request has ended, also after a
     * failure.
     */
    fun updateUnread(infos: MutableList<UnReadInfo>, userId: String, token: String, complete: () -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = apiService.updateUnread(UnReadData(infos), userId, token)
                if (response.get("status").asString == "success") {
                    getUnread(userId, token)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
            }
            withContext(Dispatchers.Main) {
                complete()
            }
        }
    }

    /**
     * Stores the moment the alarms behind key (Constant.DEVICE_ALARM_UNREAD_NUM,
     * Constant.LOCK_ALARM_UNREAD_NUM) were last seen; a null timestamp means now.
     */
    fun updateReadTimestamp(key: String, timestamp: Long?) {
        SPUtils.put(MyApplication.application, key, timestamp ?: System.currentTimeMillis())
    }

    /**
     * Refresh after an alarm push: the unhandled alarms, the reminders and the unread counts. The
     * results are only stored; the callbacks passed on do nothing.
     */
    fun updateAlarmStatusByPush() {
        val userId = SPUtils.get(MyApplication.application, "userId", "") as String
        val token = SPUtils.get(MyApplication.application, "token", "") as String
        getUnhandledAlarm(null, userId, token, AlarmStatusPushSuccess, AlarmStatusPushError)
        MyApplication.remindManager.getRemind(userId, token, AlarmStatusPushReminders, UpdateAlarmStatusByPushCallback)
        getUnread(userId, token)
    }

    fun getAlarmList(
        handled: Boolean,
        unread: Boolean,
        userId: String,
        token: String,
        successCallback: (List<Alarm>) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            com.rentatro.smarthome.manager.getAlarmList(handled, unread, userId, token, {
                successCallback(it as List<Alarm>)
            }, errorCallback)
        }
    }

    /**
     * The request takes the alarm id first; callers pass handled first.
     */
    fun getAlarmDetail(
        handled: Boolean,
        alarmId: String,
        userId: String,
        token: String,
        successCallback: (List<Alarm>) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            com.rentatro.smarthome.manager.getAlarmDetail(alarmId, handled, userId, token, {
                successCallback(it as List<Alarm>)
            }, errorCallback)
        }
    }

    fun getDeviceDetailAlarm(
        deviceId: String,
        page: Int,
        len: Int,
        userId: String,
        token: String,
        successBack: (DeviceAlarmDetailResponse) -> Unit,
        failBack: (ErrorResponse) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            com.rentatro.smarthome.manager.getDeviceDetailAlarm(deviceId, page, len, userId, token, successBack, failBack)
        }
    }

    /**
     * status is sent as the handled flag: 0 unhandled, 1 handled.
     */
    fun getDeviceGroupAlarm(
        deviceId: String,
        status: Int,
        userId: String,
        token: String,
        onSuccess: (MutableList<Alarm>) -> Unit,
        onFailed: (String) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            com.rentatro.smarthome.manager.getDeviceGroupAlarm(deviceId, status, userId, token, {
                onSuccess((it as List<Alarm>).toMutableList())
            }, onFailed)
        }
    }

    fun deleteAlarmById(
        id: String,
        userId: String,
        token: String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            com.rentatro.smarthome.manager.deleteAlarmById(id, userId, token, successCallback, errorCallback)
        }
    }

    /**
     * Solves (status 1) or ignores (status 3) the alarm of a device property. The answer is passed
     * on whatever its status; the caller shows a "fail" answer's message.
     */
    fun editAlarm(
        deviceId: String,
        propertyName: String,
        status: Int,
        userId: String,
        token: String,
        successCallback: (AlarmEditResponse) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val info = AlarmGroupEditInfo(getSuggestedMethod(propertyName), status, propertyName)
                val response = apiService.editGroupAlarm(deviceId, info, userId, token)
                successCallback(response)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    /**
     * Same request as editAlarm for the device group screen. Both callbacks run on the main
     * thread.
     */
    fun editDeviceGroupAlarm(
        deviceId: String,
        propertyName: String,
        status: Int,
        userId: String,
        token: String,
        onSuccess: () -> Unit,
        onFailed: (String) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                // The method is looked up from propertyName inside the try, so a failure here
                // reaches onFailed like a network error.
                val info = AlarmGroupEditInfo(getSuggestedMethod(propertyName), status, propertyName)
                val apiResponse = service.editGroupAlarm(deviceId, info, userId, token)
                if (apiResponse.status == "success") {
                    withContext(Dispatchers.Main) { onSuccess() }
                } else {
                    withContext(Dispatchers.Main) { onFailed("操作报警失败") }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                withContext(Dispatchers.Main) { onFailed(e.message.toString()) }
            }
        }
    }

    /**
     * Loads the alarm summary of every floor, keeps each device's entry in deviceAlarmDetails and
     * posts "all_device_alarm_update" with the AlarmFloorData, so the floor and device alarm
     * screens redraw.
     */
    fun getFloorsAlarm(
        userId: String,
        token: String,
        complete: (AlarmFloorData) -> Unit,
        failure: (String) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitFactory.instance
                    .getService(ApiService::class.java)
                    .getFloorsAlarm(userId, token)
                if (response.status == "success") {
                    deviceAlarmDetails.clear()
                    response.data.alarms.forEach { floorAlarm ->
                        floorAlarm.rooms.forEach { roomAlarm ->
                            roomAlarm.devices.forEach { alarmDevice ->
                                deviceAlarmDetails[alarmDevice._id] = alarmDevice
                            }
                        }
                    }
                    complete(response.data)
                    EventBus.getDefault().post(MessageWrap.getInstance("all_device_alarm_update", response.data))
                } else {
                    failure("获取设备报警列表失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                failure(e.message.toString())
            }
        }
    }

    /**
     * Loads the unhandled alarms of one device, or of all devices when deviceId is null, and keeps
     * them per device (a null deviceId replaces the whole store). Posts "all_device_alarm_update"
     * without a value, so the floor screens redraw their alarm icons.
     */
    fun getUnhandledAlarm(
        deviceId: String?,
        userId: String,
        token: String,
        successBlock: (List<Alarm>) -> Unit,
        errorBlock: (ErrorResponse) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = apiService.getUnhandledAlarm(UnhandledAlarmInfo(deviceId?.let { mutableListOf(it) }), userId, token)
                if (response.status == "success") {
                    if (deviceId == null) {
                        unhandledAlarms.clear()
                    } else {
                        unhandledAlarms.remove(deviceId)
                    }
                    response.data.alarms.forEach { alarm ->
                        unhandledAlarms.getOrPut(alarm.deviceId) { mutableListOf() }.add(alarm)
                    }
                    successBlock(response.data.alarms)
                    EventBus.getDefault().post(MessageWrap.getInstance("all_device_alarm_update"))
                } else {
                    errorBlock(ErrorResponse("获取未处理报警失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorBlock(ErrorResponse("", e))
            }
        }
    }

    /**
     * True while the last getUnhandledAlarm answer holds an alarm of this device.
     */
    fun checkDeviceUnhandledAlarm(deviceId: String): Boolean {
        return unhandledAlarms[deviceId]?.isNotEmpty() == true
    }

    /**
     * True while the last getFloorsAlarm answer gives this device an unhandled alarm.
     */
    fun checkLastUnhandledAlarm(deviceId: String): Boolean {
        return deviceAlarmDetails[deviceId]?.lastUnhandled != null
    }

    /**
     * The text an alarm is shown with: the low-battery alarm reads as low battery, every other
     * alarm property (gasAlarm, waterLeakAlarm, coAlarm, alarm, intruder_alarm …) as an alarm, the
     * same texts the sensor and mode screens give these properties.
     */
    fun getAlarmDesc(propertyName: String): String {
        return when (propertyName) {
            "batteryAlarm" -> MyApplication.application.getString(R.string.low_battary)
            else -> MyApplication.application.getString(R.string.alarming)
        }
    }

    /**
     * The dismissal method sent with an edit. Alarms are solved or ignored by hand from the alarm
     * screens, so every property name gets the manual-handling text the detail screen shows.
     */
    fun getSuggestedMethod(propertyName: String): String {
        return MyApplication.application.getString(R.string.manual_solved)
    }

    fun clear() {
        unReadResponse = null
        deviceAlarmDetails.clear()
        unhandledAlarms.clear()
    }
}
