/*
 * Requests a verification code for a phone number and binds a phone number to a user, each in its
 * own coroutine, reporting back only through the two callbacks. Both methods read a JSON reply. A
 * "status" of "success" calls successCallback, and any other status passes the "data.message" text
 * to errorCallback. Any thrown exception, from the network or from a missing field, goes to
 * errorCallback with the exception attached. The class keeps no state, so the calls can be made in
 * any order.
 */
package com.rentatro.smarthome.me

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.PhoneLoginInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class BindPhone2ViewModel : ViewModel() {
    fun getCode(
        phone: String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit,
    ) {
        // viewModelScope runs on the main dispatcher, so both callbacks may touch views directly.
        viewModelScope.launch {
            try {
                val api = RetrofitFactory.instance.getService(ApiService::class.java)
                // A missing "status" field ends up in the catch below.
                val response = api.getCode(phone, "1")
                if (response.get("status").asString == "success") {
                    successCallback()
                } else {
                    val responseData = response.get("data").asJsonObject
                    errorCallback(ErrorResponse(responseData.get("message").asString))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    fun bindPhone(
        userId: String, token: String, phone: String, code: String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val api = RetrofitFactory.instance.getService(ApiService::class.java)
                // The phone and code travel together as one PhoneLoginInfo, while userId and token
                // are passed alongside as separate arguments.
                val response = api.bindPhone(PhoneLoginInfo(phone, code), userId, token)
                if (response.get("status").asString == "success") {
                    successCallback()
                } else {
                    val responseData = response.get("data").asJsonObject
                    errorCallback(ErrorResponse(responseData.get("message").asString))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }
}
