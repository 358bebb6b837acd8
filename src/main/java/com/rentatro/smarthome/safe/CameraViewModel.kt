/*
 * Sends a camera password for a device to the server on the view model's coroutine scope and
 * reports back through the given callbacks. Only a response whose status field reads "success"
 * calls successCallback; any other status, or any thrown exception, calls errorCallback.
 */
package com.rentatro.smarthome.safe

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.safe.CameraPasswordInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class CameraViewModel: ViewModel() {
    fun addCameraPassword(
        userId:String,
        token:String,
        deviceId: String,
        password:String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val passwordInfo = CameraPasswordInfo(deviceId,password)
                val response: JsonObject = apiService.addCameraPassword(passwordInfo,userId,token)
                val status = response.get("status")
                if (status.asString == "success") {
                    successCallback()
                } else {
                    // 处理其他响应内容
                    errorCallback(ErrorResponse("操作失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                // Network errors and a response with no status field both end here, reported with
                // an empty message plus the exception.
                errorCallback(ErrorResponse("", e))
            }
        }
    }
}
