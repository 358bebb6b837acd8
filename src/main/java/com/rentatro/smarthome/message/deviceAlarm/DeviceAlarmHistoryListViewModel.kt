/*
 * Fetches per-floor alarm data for a user in a coroutine tied to the view model's lifecycle. It
 * reports the outcome only through the two callbacks and keeps no state of its own.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.deviceAlarm.AlarmFloorData
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class DeviceAlarmHistoryListViewModel : ViewModel() {

    fun getFloorsAlarm(
        userId: String,
        token: String,
        successCallback: (AlarmFloorData) -> Unit,
        errorCallback: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val response = RetrofitFactory.instance.getService(ApiService::class.java).getFloorsAlarm(userId,token)
                // Only a status of exactly "success" passes the data on, and any other status
                // yields a fixed message. A thrown exception passes its message text instead,
                // which becomes "null" when the exception has none.
                if (response.status == "success") {
                    successCallback.invoke(response.data)
                } else {
                    errorCallback.invoke("获取设备报警列表失败")
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback.invoke(e.message.toString())
            }
        }
    }
}
