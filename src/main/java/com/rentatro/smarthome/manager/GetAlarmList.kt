/*
 * Fetches alarm records filtered by handled and unread flags. The first lock and security device
 * ids come from the shared device manager and are sent with the request. Untyped data goes to the
 * success callback, and failures go to the error callback as an ErrorResponse.
 */
package com.rentatro.smarthome.manager

import android.util.Log

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory

//获取报警记录，按处理状态和是否未读筛选
suspend fun getAlarmList(
    handled:Boolean,
    unread:Boolean,
    userId: String,
    token: String,
    successCallback: (Any?) -> Unit,
    errorCallback: (ErrorResponse) -> Unit
) {
    try {
        // Only the first id under each key is sent. A missing key falls back to an empty string,
        // and the request is still made.
        val lockAlarmId = MyApplication.deviceManager.deviceTypeMap["lock"]?.get(0) ?: ""
        val securityAlarmId = MyApplication.deviceManager.deviceTypeMap["security"]?.get(0) ?: ""
        val retrofit = RetrofitFactory.instance
        val apiService = retrofit.getService(ApiService::class.java)
        // Both ids are sent together, so the request asks about one lock device and one security
        // device.
        val response = apiService.getAlarmList(handled,unread,lockAlarmId,securityAlarmId,userId,token)
        if (response.status == "success") {
            successCallback(response.data)
        } else {
            errorCallback(ErrorResponse("获取报警记录失败"))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.i("请求失败", e.message.toString())
        errorCallback(ErrorResponse("", e))
    }
}
