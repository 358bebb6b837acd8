/*
 * Runs the join-home flow's network calls. Each method launches a coroutine in viewModelScope,
 * gets ApiService from RetrofitFactory, and checks the reply's status field against "success".
 * getUser publishes its result through the userData LiveData, while the other methods report
 * through callbacks the caller passes in. getUser and getHomeAndTemplate also change shared state
 * in MyApplication. getHomeAndTemplate disconnects MQTT, clears and reloads homeManager, caches
 * the replies, and loads templates into deviceManager, in that order.
 */
package com.rentatro.smarthome.login

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.MemberJoinInfo
import com.rentatro.smarthome.beans.OperateInfo
import com.rentatro.smarthome.beans.home.HomeResponse
import com.rentatro.smarthome.beans.me.UserData
import com.rentatro.smarthome.data.Response
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JoinHomeViewModel:ViewModel() {
    /**
     * Holds the latest getUser outcome. On success it carries the user data and no error; on
     * failure it carries null data plus an ErrorResponse.
     */
    val userData = MutableLiveData<Response<UserData>>()
    /**获取用户数据*/
    fun getUser(){
        // Work in viewModelScope is cancelled when the view model is cleared. It resumes on the
        // main dispatcher, so setting userData.value and invoking callbacks happen on the main
        // thread.
        viewModelScope.launch {
            try {
                val apiService =
                    RetrofitFactory.instance.getService(ApiService::class.java)
                val userResponse = apiService.getUser()
                // Only the exact string "success" counts, so any other status, including null,
                // goes to the failure branch.
                if (userResponse.status == "success"){
                    //获取到了用户信息，将用户信息保存起来
                    MyApplication.meManager.userData = userResponse.data
                    //回调
                    userData.value = Response(MyApplication.meManager.userData)
                }else{
                    //获取用户信息失败X1
                    userData.value = Response(null, ErrorResponse("获取用户信息失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                // The exception path gives an empty message and attaches the exception, so
                // observers must read the cause rather than the text.
                userData.value = Response(null, ErrorResponse("", e))
            }
        }
    }
    //加入家庭
    fun memberJoin(userId: String, token: String, code:String,
                   successCallback: (String) -> Unit,
                   errorCallback: (ErrorResponse) -> Unit) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val memberJoinInfo = MemberJoinInfo(code = code)
                // The reply is read as a raw JSON object and fields are looked up by name. If
                // "status" is missing, get returns null, the asString call below throws, and the
                // catch reports the error.
                val response = apiService.memberJoin(memberJoinInfo,userId,token).asJsonObject
                val status = response.get("status")
                if (status.asString == "success"){
                    //返回了家庭id，加入家庭成功X1
                    val data = response.get("data")
                    // Expects data to be an object with a homeId. A missing key or a non-object
                    // data throws and ends in errorCallback.
                    val homeId = data.asJsonObject.get("homeId").asString
                    successCallback(homeId)
                }else{
                    //错误
                    val data = response.get("data")
                    // A string message reaches ErrorResponse as plain text; other elements keep
                    // their JSON form.
                    val msg =data.asJsonObject.get("message").let { if (it.isJsonPrimitive) it.asString else it.toString() }
                    errorCallback(ErrorResponse(msg))
                    return@launch
                }
            }catch (e: Exception) {
                e.printStackTrace()
                // Logs through android.util.Log, unlike getUser, which uses LogUtil.
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }
    //获取家庭数据
    fun getHomeAndTemplate(appInfo: AppInfo,
                           successCallback: (HomeResponse) -> Unit,
                           errorCallback: (ErrorResponse) -> Unit){
        viewModelScope.launch {
            try {
                val homeService =
                    RetrofitFactory.instance.getService(ApiService::class.java)
                val homeResponse = homeService.getHome(appInfo)
                // When the status is not success, MQTT stays connected and the previous home data
                // is left untouched.
                if (homeResponse.status!="success"){
                    //获取家庭信息失败
                    errorCallback(ErrorResponse("获取家庭信息失败"))
                    return@launch
                }
                //断开MQTT连接
                MyApplication.mqttHelper?.disconnect()//断开与MQTT服务器的连接
                // Disconnecting and clearing happen only after a successful home reply is in hand.
                MyApplication.mqttHelper?.disconnectFromLocal()//断开与本地MQTT服务的连接
                //清除之前家庭管理模块的数据，然后再加载新的家庭数据
                MyApplication.homeManager.clearHomeData()
                // Caching and parsing run on Dispatchers.Default, off the main thread. The
                // coroutine returns to the main dispatcher before any callback runs.
                withContext(Dispatchers.Default) {
                    //将数据缓存到本地
                    Util.cacheApiData(MyApplication.application, "home_response", homeResponse)
                    //解析数据
                    MyApplication.homeManager.loadHomeData(homeResponse)
                }
                //如果还没有创建家庭，则不需要请求设备模板数据了
                if (homeResponse.data.res?.home==null){
                    //直接回调请求成功
                    successCallback(homeResponse)
                    return@launch
                }

                //请求设备模板数据
                val templateService =
                    RetrofitFactory.instance.getService(ApiService::class.java)
                // The template reply's status is not checked; data.res is cached and loaded as
                // received.
                val templateResponse = templateService.getTemplates()
                withContext(Dispatchers.Default) {
                    val templateData = templateResponse.data.res
                    //缓存模板数据
                    Util.cacheApiData(MyApplication.application, "template_data", templateData)
                    //解析设备模板数据
                    MyApplication.deviceManager.loadDeviceData(templateData)
                }
                //可以进行回调了
                successCallback(homeResponse)
            }catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                // An exception thrown after clearHomeData leaves MQTT disconnected and the old
                // home data already cleared.
                errorCallback(ErrorResponse("", e))
            }
        }
    }
    //添加操作记录
    fun operateAdd(homeId: String, data: OperateInfo, userId: String, token: String,
                        successCallback: () -> Unit,
                        errorCallback: (ErrorResponse) -> Unit){
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // The reply is parsed but its contents are ignored. Any reply that reads as a JSON
                // object counts as success, and only thrown exceptions reach errorCallback.
                apiService.operateRecordAdd(data, homeId, userId, token).asJsonObject
                successCallback()
            }catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }
    //退出登录
    fun logout(userId: String, token: String, successCallback: () -> Unit, errorCallback: (String) -> Unit){
        viewModelScope.launch {
            try {
                val apiService =
                    RetrofitFactory.instance.getService(ApiService::class.java)
                val logoutResponse = apiService.logout(userId, token).asJsonObject
                val logoutStatus = logoutResponse.get("status")
                // Uses the same exact "success" comparison as the other methods.
                if (logoutStatus.asString == "success"){
                    //退出登录成功X1
                    successCallback()
                }else{
                    errorCallback("退出登录失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                // The callback gets plain text here, not an ErrorResponse. If the exception has no
                // message, e.message.toString() yields the text "null".
                errorCallback(e.message.toString())
            }
        }
    }
}
