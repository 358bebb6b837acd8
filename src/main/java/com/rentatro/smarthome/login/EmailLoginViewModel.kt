/*
 * Runs the email-login network calls inside viewModelScope and reports every outcome through
 * caller-supplied success and error callbacks instead of exposed state. joinDefaultHome turns a
 * raw JSON reply into LoginData. getHomeAndTemplate fetches the home, caches it and loads it into
 * MyApplication.homeManager, then fetches templates only when a home exists, and caches them and
 * loads them into MyApplication.deviceManager. Because viewModelScope dispatches on the main
 * thread, callbacks run there after the background withContext blocks finish.
 */
package com.rentatro.smarthome.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.LoginData
import com.rentatro.smarthome.beans.LoginInfo
import com.rentatro.smarthome.beans.home.HomeResponse
import com.rentatro.smarthome.beans.template.TemplateResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EmailLoginViewModel : ViewModel() {

    /**
     * 用户想要加入默认家庭
     * @param loginInfo 用户登录信息
     * @param successCallback 调用成功的回调函数
     * @param errorCallback 调用失败的回调函数
     */
    fun joinDefaultHome(loginInfo: LoginInfo, successCallback: (loginData: LoginData)-> Unit, errorCallback: (error: ErrorResponse) -> Unit) {
        // 使用协程启动异步网络请求
        viewModelScope.launch {
            try {
                val loginResp:JsonObject = RetrofitFactory.instance.getService(ApiService::class.java).joinDefaultHome(loginInfo)
                // A missing "status" or "data" member makes a Gson getter throw. The catch below
                // then reports it as an error instead of crashing.
                if (loginResp.get("status").asString == "success") {
                    // 获取Token
                    val token = loginResp.get("data").asJsonObject.get("token").asString
                    // 从服务端响应中获取用户信息
                    val userId = loginResp.get("data").asJsonObject.get("userId").asString
                    val expiration = loginResp.get("data").asJsonObject.get("expiration").asString
                    // Only "expireAt" is read as a number. A non-numeric value makes asLong throw,
                    // which ends in errorCallback.
                    val expireAt = loginResp.get("data").asJsonObject.get("expireAt").asLong
                    val login = LoginData(token, userId, expiration, expireAt)
                    // 回调成功结果
                    successCallback(login)
                } else {
                    // API调用失败，调用错误回调
                    val errInfo = loginResp.get("data").asJsonObject.get("message")
                    errorCallback(ErrorResponse(errInfo.asString))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // API调用失败，调用错误回调
                LogUtil.error("---------------请求失败", e.message.toString())
                // The empty message plus the attached exception lets the caller tell transport or
                // parse failures from server-side refusals, which carry a message.
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    /**
     * 用户请求家庭信息和模板
     * @param appInfo 应用信息
     * @param successCallback 调用成功的回调函数
     * @param errorCallback 调用失败的回调函数
     */
    fun getHomeAndTemplate(appInfo: AppInfo, successCallback: (HomeResponse) -> Unit, errorCallback: (error: ErrorResponse) -> Unit) {
        viewModelScope.launch {
            try {
                // 获取家庭信息
                val homeResp = RetrofitFactory.instance.getService(ApiService::class.java).getHome(appInfo)
                // 处理响应数据
                if (homeResp.status != "success") {
                    // 获取失败，调用错误回调
                    errorCallback(ErrorResponse("获取家庭信息失败"))
                    // Exits only this coroutine, so neither the cache nor the managers are touched
                    // when the home request fails.
                    return@launch
                }
                // withContext suspends until caching and loading finish, so homeManager is
                // populated before any callback fires.
                withContext(Dispatchers.Default) {  // 将 I/O 操作移动到后台线程
                    // 缓存家庭数据
                    Util.cacheApiData(MyApplication.application, "home_response", homeResp)

                    // 调用 homeManager 的 loadHomeData 方法加载数据
                    MyApplication.homeManager.loadHomeData(homeResp)
                }
                val ed = homeResp.data.res?.home
                // 没有家庭时不再请求模板
                if (ed == null) {
                    // With no home, success is reported without fetching templates, and
                    // deviceManager keeps whatever it held before.
                    successCallback(homeResp)
                    return@launch
                } else {
                    // 获取模板
                    val templateResp:TemplateResponse = RetrofitFactory.instance.getService(ApiService::class.java).getTemplates()
                    withContext(Dispatchers.Default) {  // 将 I/O 操作移动到后台线程
                        // 缓存模板数据
                        Util.cacheApiData(MyApplication.application, "template_data", templateResp.data.res)

                        // 调用 deviceManager 的 loadDeviceData 方法加载数据
                        MyApplication.deviceManager.loadDeviceData(templateResp.data.res)
                    }
                    // Reached only after the template data is cached and loaded.
                    successCallback(homeResp)
                }
            } catch (e: Exception) {
                // 请求失败，调用错误回调
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                // A template failure also lands here, after the home data was already cached and
                // loaded. That state is left in place.
                errorCallback(ErrorResponse("", e))
            }
        }
    }
}
