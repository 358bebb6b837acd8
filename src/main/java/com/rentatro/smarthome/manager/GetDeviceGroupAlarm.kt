/*
 * Fetches the alarm groups of one device, with the handled state passed as an Int, and reports
 * errors as plain strings.
 */
package com.rentatro.smarthome.manager

import android.util.Log

import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory

//获取设备报警组
suspend fun getDeviceGroupAlarm(
    deviceId: String,
    handled: Int,
    userId: String,
    token: String,
    successCallback: (Any?) -> Unit,
    errorCallback: (String) -> Unit
) {
    try {
        val retrofit = RetrofitFactory.instance
        val apiService = retrofit.getService(ApiService::class.java)
        val response = apiService.getDeviceGroupAlarm(deviceId,handled,userId,token)
        if (response.status == "success") {
            successCallback(response.data)
        } else {
            errorCallback("获取设备报警组失败")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.i("请求失败", e.message.toString())
        // A null exception message turns into the text "null" through toString.
        errorCallback(e.message.toString())
    }
}
