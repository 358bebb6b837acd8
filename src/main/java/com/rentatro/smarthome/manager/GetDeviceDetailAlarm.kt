/*
 * Fetches one page of alarm records for a single device. Sort field, sort direction and startDate
 * are fixed, so callers choose only the device, page and page length.
 */
package com.rentatro.smarthome.manager

import android.util.Log

import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.infrared.DeviceAlarmDetailResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory

// 查询单个设备报警记录
suspend fun getDeviceDetailAlarm(
    deviceId: String,
    page:Int,
    len:Int,
    userId: String,
    token: String,
    successCallback: (DeviceAlarmDetailResponse) -> Unit,
    errorCallback: (ErrorResponse) -> Unit
) {
    try {
        val retrofit = RetrofitFactory.instance
        val apiService = retrofit.getService(ApiService::class.java)
        // 排序字段与排序方向
        val field = "reportedAt"
        // These values are constants here, so changing the sort needs an edit in this function.
        val order = -1
        val startDate = 1
        val response = apiService.getDeviceAlarmDetail(deviceId,startDate,page,len,field,order,userId,token)
        if (response.status == "success") {
            // Unlike the other fetches, the whole response object is passed on, not just its data
            // field.
            successCallback(response)
        } else {
            errorCallback(ErrorResponse("查询设备报警记录失败"))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.i("请求失败", e.message.toString())
        errorCallback(ErrorResponse("", e))
    }
}
