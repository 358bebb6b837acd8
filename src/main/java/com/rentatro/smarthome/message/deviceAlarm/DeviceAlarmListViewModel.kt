/*
 * Fetches the alarm data for a user's floors on viewModelScope and hands the result to callbacks
 * instead of exposing observable state. The request runs in a coroutine tied to the ViewModel's
 * lifecycle.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.deviceAlarm.AlarmFloorData
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class DeviceAlarmListViewModel : ViewModel() {
    fun getFloorsAlarm(userId:String,token:String,successCallback: (AlarmFloorData) -> Unit, errorCallback: (String) -> Unit){
        viewModelScope.launch {
            try {
                // 使用 Retrofit 请求楼层设备报警列表
                val response = RetrofitFactory.instance
                    .getService(ApiService::class.java)
                    .getFloorsAlarm(userId, token)
                // A response that arrives but has any status other than success is reported with a
                // fixed message, not the server's text.
                if (response.status=="success"){
                    successCallback(response.data)
                }else{
                    errorCallback("获取设备报警列表失败")
                }

            } catch (e: Exception) {
                // Network and parsing exceptions land here. A null exception message becomes the
                // text "null" before it reaches errorCallback.
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                // 处理网络请求错误
                errorCallback(e.message.toString())
            }
        }
    }

}
