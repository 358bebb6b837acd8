/*
 * Runs account actions for the profile screen as coroutines in viewModelScope, and reports each
 * outcome only through the caller's callbacks rather than through exposed state. Each method gets
 * the ApiService from RetrofitFactory, reads a "status" field from the JSON reply, and treats only
 * the exact string "success" as success. editProfile chains into getProfile, so success is
 * reported only after the fresh profile is stored on MyApplication.meManager. wxBind first trades
 * a WeChat code for tokens, then sends them to the bind endpoint. Any thrown exception, including
 * one caused by a missing field, is caught and passed to the error callback.
 */
package com.rentatro.smarthome.me

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.WxLoginInfo
import com.rentatro.smarthome.beans.me.ProfileData
import com.rentatro.smarthome.beans.me.server.ProfileDataInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.launch

/**
 * Holds no fields of its own. Its coroutines are cancelled with viewModelScope when the ViewModel
 * is cleared, so a pending callback may never fire after that.
 */
class MeViewModel : ViewModel() {

    fun logout(
        userId: String,
        token: String,
        successCallback: () -> Unit,
        errorCallback: (error: String) -> Unit
    ) {
        // viewModelScope runs on the main dispatcher, so both callbacks execute on the main thread
        // and can touch the UI.
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = apiService.logout(userId, token)
                val status = response.get("status")
                // If the reply has no "status" key, get returns null and asString throws, which
                // the catch below turns into errorCallback with the exception message.
                val statusStr = status.asString
                if (statusStr == "success") {
                    successCallback()
                } else {
                    errorCallback("退出登录失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

    fun editProfile(data: ProfileData, successCallback: () -> Unit, errorCallback: (error: ErrorResponse) -> Unit) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val profileDataInfo = ProfileDataInfo(data)
                val response = apiService.editProfile(profileDataInfo)
                val status = response.get("status")
                val statusStr = status.asString
                if (statusStr == "success") {
                    // Success is not reported yet. getProfile refetches the saved profile and
                    // calls successCallback only after storing it, so a failed refetch reports an
                    // error even though the edit itself was accepted.
                    getProfile(successCallback, errorCallback)
                } else {
                    errorCallback(ErrorResponse("编辑profile失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    private fun getProfile(successCallback: () -> Unit, errorCallback: (error: ErrorResponse) -> Unit) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = apiService.getProfile()
                if (response.status == "success") {
                    val userData = MyApplication.meManager.userData
                    // When userData is null the new profile is dropped silently, but
                    // successCallback still runs.
                    userData?.profile = response.data
                    successCallback()
                } else {
                    errorCallback(ErrorResponse("获取profile失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    fun wxBind(userId: String, token: String, code: String, successCallback: () -> Unit, errorCallback: (error: ErrorResponse) -> Unit) {
        viewModelScope.launch {
            try {
                // 拼接获取accessToken的URL
                val url =
                    "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_APP_ID&secret=YOUR_APP_SECRET&code=$code&grant_type=authorization_code"

                // 使用Retrofit向服务器发起请求
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // The full URL is passed straight in, so this call goes to the WeChat token
                // endpoint rather than the app's own server.
                val wxLoginResponse = apiService.wxAccessToken(url)

                // 若获取成功则发送bindWx请求
                val accessToken = wxLoginResponse.get("access_token")
                val openid = wxLoginResponse.get("openid")
                val unionid = wxLoginResponse.get("unionid")

                // All three values must be present and non-empty. Otherwise the WeChat reply is
                // treated as an error and its errmsg is surfaced.
                if (accessToken != null && accessToken.asString.isNotEmpty() &&
                    openid != null && openid.asString.isNotEmpty() &&
                    unionid != null && unionid.asString.isNotEmpty()) {
                    val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                    val wxLoginInfo = WxLoginInfo(accessToken.asString, openid.asString, unionid.asString)
                    // 调用bindWx方法，向服务器请求绑定微信
                    val wxBindResponse = apiService.wxBind(wxLoginInfo, userId, token)

                    // 成功则向主线程发送成功告知
                    val status = wxBindResponse.get("status")
                    if (status.asString == "success") {
                        successCallback()
                    } else { // 若请求失败，则进一步获取错误message
                        // 处理wx绑定请求失败的情况
                        val data = wxBindResponse.get("data")
                        // Assumes "data" is a JSON object. A missing or non-object data throws and
                        // lands in the catch instead of using the fallback message.
                        val message: JsonElement? = data.asJsonObject.get("message")
                        // Only a primitive message is shown: for example,
                        // {"data":{"message":"already bound"}} yields "already bound", while an
                        // object or absent message falls back to the default text.
                        errorCallback(ErrorResponse(message?.takeIf { it.isJsonPrimitive }?.asString ?: "绑定微信失败"))
                    }
                } else {
                    // 处理获取accessToken失败的情况
                    val errmsg = wxLoginResponse.get("errmsg")
                    errorCallback(ErrorResponse(errmsg?.takeIf { it.isJsonPrimitive }?.asString ?: "获取accessToken失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

}
