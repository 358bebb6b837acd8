/*
 * Runs the network calls and cache reads that feed the app's home and device state. Each method
 * starts a coroutine, gets `ApiService` from `RetrofitFactory`, and reports results through the
 * caller's callbacks rather than through observable state. `getHomeAndTemplate` stores the fetched
 * home and template data under the keys "home_response" and "template_data", then hands the data
 * to `MyApplication.homeManager` and `MyApplication.deviceManager`. `loadCacheHomeAndTemplate`
 * reads those same keys back into the same managers, so the keys and data types must stay the same
 * in both methods.
 */
package com.rentatro.smarthome.splash

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.LoginData
import com.rentatro.smarthome.beans.home.HomeResponse
import com.rentatro.smarthome.beans.template.TemplateData
import com.rentatro.smarthome.beans.upgrade.UpgrageResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashViewModel : ViewModel() {
    fun checkUpdate(
        callback: (resp: UpgrageResponse) -> Unit,
        errorCallback: (resp: ErrorResponse) -> Unit
    ) {
        // `viewModelScope` runs on the main dispatcher, so the callbacks run on the main thread.
        // If the ViewModel is cleared first, the job is cancelled and a callback may never fire.
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val resp = apiService.checkUpgrage("android")
                callback(resp)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(
                    ErrorResponse("", e)
                )
            }

        }
    }

    /**
     * @param callback Boolean--> 1 有效 0 无效
     */
    fun updateToken(
        userId: String, token: String, successCallback: (loginData: LoginData) -> Unit, callback: (flag: Boolean) -> Unit
    ) {
        viewModelScope.launch {
            try {

                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val resp = apiService.updateToken(userId, token)
                // Two response shapes are accepted. With no "status" field, the token fields are
                // read from the top level. With status "success", they are read from the nested
                // "data" object.
                if (resp.get("status") == null) {
                    // If one of these fields is absent, `get` returns null and the `as...`
                    // accessor throws. The catch block below then reports `callback(false)`.
                    val token = resp.get("token").asString
                    val userId = resp.get("userId").asString
                    val expiration = resp.get("expiration").asString
                    val expireAt = resp.get("expireAt").asLong
                    successCallback(LoginData(token, userId, expiration, expireAt))
                } else if (resp.get("status").asString == "success") {
                    val token = resp.get("data").asJsonObject.get("token").asString
                    val userId = resp.get("data").asJsonObject.get("userId").asString
                    val expiration = resp.get("data").asJsonObject.get("expiration").asString
                    val expireAt = resp.get("data").asJsonObject.get("expireAt").asLong
                    successCallback(LoginData(token, userId, expiration, expireAt))
                } else {
                    // This callback only ever receives false here. A renewed login is reported
                    // only through `successCallback`.
                    callback(false)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                callback(false)
            }

        }
    }

    /**
     * @param callback Boolean--> 1 有效 0 无效
     */
    fun validateToken(
        userId: String, token: String, callback: (flag: Boolean) -> Unit, errorCallback: () -> Unit
    ) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val resp = apiService.validateToken(userId, token)
                // A missing "status" field throws here and goes to `errorCallback`. So
                // `callback(false)` means the server answered with a status other than "success",
                // while `errorCallback` means the request or parsing failed.
                val status = resp.get("status").asString
                callback(status == "success")
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                errorCallback()
            }

        }
    }

    fun getHomeAndTemplate(
        appInfo: AppInfo,
        successCallback: (resp: HomeResponse) -> Unit,
        errorCallback: (resp: ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)


                val homeResp = apiService.getHome(appInfo)
                // A non-success status reports an error without writing to the cache or touching
                // `homeManager`.
                if (homeResp.status != "success") {
                    errorCallback(
                        ErrorResponse("获取家庭信息失败")
                    )
                } else {
                    // Writing the cache and loading the home data run on the Default dispatcher.
                    // The coroutine waits for both before deciding whether to fetch templates.
                    withContext(Dispatchers.Default) {
                        //存储家庭信息
                        Util.cacheApiData(MyApplication.application, "home_response", homeResp)
                        //加载家庭信息
                        MyApplication.homeManager
                            .loadHomeData(homeResp)
                    }


                    //没有家庭信息时直接回调
                    if (homeResp.data.res?.home == null) {
                        successCallback(homeResp)
                    } else {
                        // Templates are fetched only when a home exists. This second request fails
                        // independently of the first, so a failure here reaches `errorCallback`
                        // even though the home data was already cached and loaded.
                        val templateResp = RetrofitFactory.instance.getService(ApiService::class.java)
                            .getTemplates()
                        withContext(Dispatchers.Default) {
                            Util.cacheApiData(
                                MyApplication.application,
                                "template_data",
                                templateResp.data.res
                            )
                            // The device data is loaded only after the templates are cached, and
                            // both happen before `successCallback` fires.
                            MyApplication.deviceManager.loadDeviceData(templateResp.data.res)
                        }
                        successCallback(homeResp)
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                errorCallback(
                    ErrorResponse("", e)
                )
            }

        }
    }

    /**
     * 加载缓存的家庭信息和设备信息
     */

    fun loadCacheHomeAndTemplate(
        context: Context,
        callback: (resp: HomeResponse?) -> Unit
    ) {
        // This coroutine is not tied to the ViewModel and runs on the IO dispatcher. The callback
        // therefore fires on a background thread, and UI work in it must switch threads.
        GlobalScope.launch(Dispatchers.IO) {
            val response = Util.loadCacheApiData(
                context,
                "home_response",
                HomeResponse::class.java
            )
            // With no cached entry, `response` is null and the loading is skipped. Template data
            // is loaded only when the cached home exists, following the same rule as
            // `getHomeAndTemplate`.
            if (response?.status == "success") {
                MyApplication.homeManager.loadHomeData(response)
                if (response.data.res?.home != null) {
                    val data = Util.loadCacheApiData(
                        context,
                        "template_data",
                        TemplateData::class.java
                    )
                    if (data != null) {
                        MyApplication.deviceManager.loadDeviceData(data)
                    }
                }

            }
            // The callback receives the cached response whatever its status, or null. Only a
            // "success" status fed the managers above.
            callback(response)


        }
    }
}
