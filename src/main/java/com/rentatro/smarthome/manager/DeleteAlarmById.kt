/*
 * Deletes one alarm record through the API service and reports the result through the success or
 * error callback.
 */
package com.rentatro.smarthome.manager

import android.util.Log

import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory

//删除报警记录
suspend fun deleteAlarmById(
    id: String,
    userId: String,
    token: String,
    successCallback: () -> Unit,
    errorCallback: (ErrorResponse) -> Unit
) {
    try {
        val retrofit = RetrofitFactory.instance
        val apiService = retrofit.getService(ApiService::class.java)
        val response = apiService.deleteAlarmById(id,userId,token)
        // Status is read as a raw response field, so a missing status throws and ends in the catch
        // branch.
        if (response.get("status").asString == "success") {
            successCallback()
        } else {
            errorCallback(ErrorResponse("删除报警失败"))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.i("请求失败", e.message.toString())
        // Network and parsing failures come back with an empty message and the exception attached.
        errorCallback(ErrorResponse("", e))
    }
}
