/*
 * Fetches the detail of one alarm record, sending the handled flag with the request, and hands the
 * untyped data or an ErrorResponse to the callbacks.
 */
package com.rentatro.smarthome.manager

import android.util.Log

import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory

//获取报警记录详细信息
suspend fun getAlarmDetail(
    id: String,
    handled:Boolean,
    userId: String,
    token: String,
    successCallback: (Any?) -> Unit,
    errorCallback: (ErrorResponse) -> Unit
) {
    try {
        val retrofit = RetrofitFactory.instance
        val apiService = retrofit.getService(ApiService::class.java)
        val response = apiService.getAlarmDetail(id,handled,userId,token)
        if (response.status == "success") {
            // Data is passed on as Any?, so the caller must cast it and may get null.
            successCallback(response.data)
        } else {
            errorCallback(ErrorResponse("获取报警详细失败"))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.i("请求失败", e.message.toString())
        // Any exception thrown here, including one from successCallback, is logged and forwarded
        // with an empty message.
        errorCallback(ErrorResponse("", e))
    }
}
