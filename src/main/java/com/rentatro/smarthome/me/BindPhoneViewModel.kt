/*
 * Requests a verification code for a phone number in a coroutine on viewModelScope and reports the
 * outcome through callbacks run on the main thread.
 */
package com.rentatro.smarthome.me

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class BindPhoneViewModel : ViewModel() {
    fun getCode(
        phone: String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val api = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = api.getCode(phone, "1")
                if (response.get("status").asString == "success") {
                    successCallback()
                    // Returning here keeps a success reply from falling through to the error path
                    // below, which would read "data.message" and call errorCallback as well.
                    return@launch
                }
                val responseData = response.get("data").asJsonObject
                errorCallback(ErrorResponse(responseData.get("message").asString))
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }
}
