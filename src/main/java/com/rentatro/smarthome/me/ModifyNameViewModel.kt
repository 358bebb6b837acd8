/*
 * Sends an edited profile to the server and, when the server accepts it, fetches the profile again
 * and stores it in MyApplication.meManager before reporting success. Both requests run in
 * viewModelScope, so they stop when the ViewModel is cleared. Any status other than "success", and
 * any thrown exception, reaches errorCallback as an ErrorResponse, and successCallback runs only
 * after the store is refreshed.
 */
package com.rentatro.smarthome.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.me.ProfileData
import com.rentatro.smarthome.beans.me.server.ProfileDataInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.launch

class ModifyNameViewModel : ViewModel() {

    fun editProfile(
        data: ProfileData,
        successCallback: () -> Unit,
        errorCallback: (errorResponse: ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val profileDataInfo = ProfileDataInfo(data)
                val response = apiService.editProfile(profileDataInfo)
                // If the response is not a JsonObject or lacks "status", this line throws and the
                // catch below runs, so errorCallback is still called.
                if ((response as JsonObject).get("status").asString == "success") {
                    // Starts a second coroutine for the refetch; this coroutine ends without
                    // waiting for it.
                    getProfile(successCallback, errorCallback)
                } else {
                    errorCallback(ErrorResponse("编辑profile失败"))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                // Exceptions are reported with an empty message and the exception itself.
                val errorResponse = ErrorResponse("", e)
                errorCallback(errorResponse)
            }
        }
    }

    private fun getProfile(
        successCallback: () -> Unit,
        errorCallback: (errorResponse: ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val profileResponse  = apiService.getProfile()
                if (profileResponse.status  == "success") {
                    // If userData is null, nothing is stored and initMemberProfile receives null.
                    MyApplication.meManager.userData?.profile = profileResponse.data
                    MyApplication.meManager.initMemberProfile(
                        MyApplication.meManager.userData?.profile
                    )
                    successCallback()
                } else {
                    val errorResponse = ErrorResponse("获取profile失败")
                    errorCallback(errorResponse)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                val errorResponse = ErrorResponse("", e)
                errorCallback(errorResponse)
            }
        }
    }
}
