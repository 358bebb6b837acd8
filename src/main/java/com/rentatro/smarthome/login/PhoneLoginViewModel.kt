/*
 * Runs the phone-number login flow: requesting a verification code, exchanging phone and code for
 * login data, and then fetching the user's home and, if a home exists, the device templates. Each
 * method starts a coroutine in viewModelScope, so its work is cancelled when the ViewModel is
 * cleared. Results go back only through the callbacks passed in, not through observable state.
 * Fetched home and template data are cached and loaded into the application-wide home and device
 * managers, where later code reads them.
 */
package com.rentatro.smarthome.login

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.LoginData
import com.rentatro.smarthome.beans.PhoneLoginInfo
import com.rentatro.smarthome.beans.home.HomeResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneLoginViewModel : ViewModel() {
    /**
     * Home data is cached and loaded before templates are requested, so homeManager already holds
     * the new home even if the template request then fails.
     */
    fun getHomeAndTemplate(
        appInfo: AppInfo,
        successCallback: (homeResponse: HomeResponse) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // 发送请求到apiService
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val homeResponse = apiService.getHome(appInfo)
                if (homeResponse.status == "success") {
                    // Caching and manager loading run on Dispatchers.Default, off the main thread;
                    // the callbacks afterwards run back on viewModelScope's main dispatcher.
                    withContext(Dispatchers.Default) {
                        Util.cacheApiData(
                            MyApplication.application,
                            "home_response", homeResponse
                        )
                        MyApplication.homeManager.loadHomeData(homeResponse)
                    }
                    // 没有家庭时不需要加载模板
                    if (homeResponse.data.res?.home == null) {
                        successCallback(homeResponse)
                        return@launch
                    }
                    val templateService = RetrofitFactory.instance.getService(ApiService::class.java)
                    val template = templateService.getTemplates()
                    withContext(Dispatchers.Default) {
                        Util.cacheApiData(
                            MyApplication.application,
                            "template_data", template.data.res
                        )
                        MyApplication.deviceManager.loadDeviceData(template.data.res)
                    }
                    // Success is reported only after both caches and both managers have been
                    // updated.
                    successCallback(homeResponse)
                } else {
                    // A non-success status reports a fixed message rather than anything from the
                    // server response.
                    errorCallback(
                        ErrorResponse(
                            "获取家庭信息失败"
                        )
                    )
                }

            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                // Network failures, parsing errors and exceptions thrown by the callbacks all end
                // here, reported with an empty message and the exception attached.
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    fun getCode(
        phone: String, successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // 发送请求到apiService
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val sendCodeResponse = apiService.getCode(phone, "1")
                // The response is read as raw JSON. A missing status field, or a missing
                // data.message on failure, throws and is turned into the empty-message error
                // below.
                if (sendCodeResponse["status"].asString == "success") {
                    successCallback()
                } else {
                    val message = sendCodeResponse["data"].asJsonObject["message"].asString
                    errorCallback(ErrorResponse(message))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    fun phoneLogin(
        phone: String, code: String,
        successCallback: (LoginData) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // 发送请求到apiService
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val loginResponse = apiService.phoneLogin(PhoneLoginInfo(phone, code))
                // On success, LoginData is built from four fields of data. If any of them is
                // missing, or expireAt is not numeric, the call throws, so no partial login data
                // reaches the success callback.
                if (loginResponse["status"].asString == "success") {
                    successCallback(
                        LoginData(
                            loginResponse["data"].asJsonObject["token"].asString,
                            loginResponse["data"].asJsonObject["userId"].asString,
                            loginResponse["data"].asJsonObject["expiration"].asString,
                            loginResponse["data"].asJsonObject["expireAt"].asLong
                        )
                    )
                } else {
                    val message = loginResponse["data"].asJsonObject["message"].asString
                    errorCallback(ErrorResponse(message))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                // Errors here use the same shape as in the other two methods, so callers can
                // handle all three alike.
                errorCallback(ErrorResponse("", e))
            }
        }
    }

}
