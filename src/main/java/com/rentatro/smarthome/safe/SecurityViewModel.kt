/*
 * Requests camera-service access data for a home on the ViewModel's coroutine scope and reports
 * the outcome through exactly one of two caller-supplied callbacks, which run on that scope's
 * dispatcher.
 */
package com.rentatro.smarthome.safe

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.YingshiData
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class SecurityViewModel : ViewModel() {

    fun getYingshiAccessToken(userId:String, token:String, homeId: String, successCallback: (YingshiData) -> Unit, errorCallback: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = apiService.getYingshiAccessToken( homeId = homeId)
                // Only the literal status "success" counts; any other status reaches errorCallback
                // with a fixed message, and response.data is not passed on.
                if (response.status == "success") {
                    successCallback(response.data)
                } else {
                    errorCallback("获取accessToken信息失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                // Exceptions from the call also end in errorCallback, with the exception message
                // as text, or the string "null" when it has none.
                errorCallback(e.message.toString())
            }
        }
    }

}
