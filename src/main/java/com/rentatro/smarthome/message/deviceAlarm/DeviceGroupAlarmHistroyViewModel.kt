/*
 * Fetches a device group's alarm list from ApiService inside viewModelScope, so the request is
 * cancelled when the ViewModel is cleared. The outcome is reported through exactly one of the two
 * callbacks.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory

import kotlinx.coroutines.launch

class DeviceGroupAlarmHistroyViewModel:ViewModel() {
    fun getDeviceGroupAlarm(deviceId: String,
                            handled: Int,
                            userId: String,
                            token: String,
                            successCallback: (List<Alarm>) -> Unit,
                            errorCallback: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val deviceGroupAlarmHistory = apiService.getDeviceGroupAlarm(deviceId,handled, userId, token)
                // Only the exact status "success" counts, and any other status reports a fixed
                // error message without data.
                if (deviceGroupAlarmHistory.status == "success") {
                    successCallback(deviceGroupAlarmHistory.data)
                } else {
                    errorCallback("获取设备报警组失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                // If the exception has no message, the callback receives the text "null".
                errorCallback(e.message.toString())
            }
        }

    }
}
