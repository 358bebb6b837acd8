/*
 * Runs the login flow and the first data load as suspend Retrofit calls launched in
 * viewModelScope, and reports each outcome only through the caller's success or error callback.
 * The WeChat login trades an authorization code for a token, openid and unionid, sends them to the
 * backend, and builds LoginData from the reply. The home loader caches the home response and
 * passes it to the home manager, then fetches and loads templates only when a home exists. Any
 * exception, including a missing or wrongly typed JSON field, ends in errorCallback with an empty
 * message plus the exception.
 */
package com.rentatro.smarthome.login

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.LoginData
import com.rentatro.smarthome.beans.WxLoginInfo
import com.rentatro.smarthome.beans.home.HomeResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel : ViewModel() {
    fun wxLogin(
        code: String,
        successCallback: (LoginData) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // The code is concatenated without URL encoding, so it must already be URL-safe.
                val wxAccessToken =
                    "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=" + code + "&grant_type=authorization_code"
                val wxTokenData =
                    RetrofitFactory.instance.getService(ApiService::class.java)
                        .wxAccessToken(wxAccessToken)
                //获取到成功的accessToken
                val wxToken: JsonElement? = wxTokenData.get("access_token")
                val wxOpenid: JsonElement? = wxTokenData.get("openid")
                val wxUnionid: JsonElement? = wxTokenData.get("unionid")
                // Each of the three fields must be present and non-empty. A field that is not a
                // JSON primitive makes asString throw, which lands in the catch block rather than
                // in the else branch.
                if (wxToken != null && wxToken.asString.isNotEmpty() &&
                    wxOpenid != null && wxOpenid.asString.isNotEmpty() &&
                    wxUnionid != null && wxUnionid.asString.isNotEmpty()
                ) {
                    val wxLoginResStr =
                        RetrofitFactory.instance.getService(ApiService::class.java)
                            .wxLogin(WxLoginInfo(wxToken.asString, wxOpenid.asString, wxUnionid.asString))
                    // If "status" is missing, this non-null JsonElement fails and the error goes
                    // to the catch block.
                    val wxLoginRes: JsonElement = wxLoginResStr.get("status")
                    if (wxLoginRes.asString == "success") {
                        val loginData = wxLoginResStr.get("data").asJsonObject
                        val token = loginData.get("token").asString
                        val userId = loginData.get("userId").asString
                        val expiration = loginData.get("expiration").asString
                        // expireAt is read as a number, while expiration stays a string.
                        val expireAt = loginData.get("expireAt").asLong
                        successCallback(
                            LoginData(
                                token, userId, expiration, expireAt
                            )
                        )
                    } else {
                        // If data.message is missing, the exception is reported from the catch
                        // block with an empty message.
                        errorCallback(ErrorResponse(wxLoginResStr.get("data").asJsonObject.get("message").asString))
                    }

                } else {
                    // toString keeps the JSON quotes, so an errmsg of invalid becomes
                    // "\"invalid\"". A missing errmsg becomes the text "null".
                    errorCallback(ErrorResponse(wxTokenData.get("errmsg").toString()))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    /*
    * 获取家信息
    *  */
    fun getHomeAndTemplate(
        appInfo: AppInfo,
        successCallback: (HomeResponse) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val homeRes =
                    RetrofitFactory.instance.getService(ApiService::class.java)
                        .getHome(appInfo)
                if (homeRes.status == "success") {
                    //缓存并加载家信息结果
                    withContext(Dispatchers.Default) {
                        Util.cacheApiData(
                            MyApplication.application as Context,
                            "home_response",
                            homeRes
                        )
                        MyApplication.homeManager.loadHomeData(homeRes)
                    }
                    // Templates are requested only when the response has a home. Both branches
                    // pass the same homeRes to successCallback, so the caller must check the home
                    // itself.
                    if (homeRes.data.res?.home != null) {
//                        获取模板信息
                        val templateRes =
                            RetrofitFactory.instance.getService(ApiService::class.java)
                                .getTemplates()

                        //缓存模板并加载设备信息
                        withContext(Dispatchers.Default) {
                            Util.cacheApiData(
                                MyApplication.application as Context,
                                "template_data",
                                templateRes.data.res
                            )
                            // Templates are cached before the device manager loads them, in the
                            // same order as the home data above.
                            MyApplication.deviceManager.loadDeviceData(templateRes.data.res)
                        }
                        successCallback(homeRes)
                    } else {
                        successCallback(homeRes)
                    }
                } else {
                    // A non-success status gives a fixed message. An exception gives an empty
                    // message plus the exception.
                    errorCallback(ErrorResponse("获取家庭信息失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }


    /**
     * 获取验证码
     */
    fun getCode(
        phone: String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val codeStr =
                    RetrofitFactory.instance.getService(ApiService::class.java)
                        .getCode(phone, "1")
                val code: JsonElement = codeStr.get("status")
                if (code.asString == "success") {
                    successCallback()
                } else {
                    // Here a missing or non-primitive message becomes an empty string instead of
                    // throwing. A missing "data" object still throws and goes to the catch block.
                    errorCallback(ErrorResponse(codeStr.get("data").asJsonObject.get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: ""))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }
}
