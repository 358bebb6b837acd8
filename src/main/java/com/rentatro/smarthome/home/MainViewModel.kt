/*
 * Runs the home screen's backend requests as coroutines in viewModelScope, which uses the main
 * dispatcher and cancels them when the ViewModel is cleared, so callbacks arrive on the main
 * thread. Each method gets an ApiService from RetrofitFactory, awaits one suspending request and
 * reports the result through caller-supplied callbacks instead of holding state. As a result the
 * methods share nothing and may be called in any order. Failures are caught inside each coroutine
 * and passed to error callbacks, while timeShift reports the local clock instead.
 */
package com.rentatro.smarthome.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.me.ProfileData
import com.rentatro.smarthome.beans.weather.WeatherData
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import java.util.Date
import kotlinx.coroutines.launch

// 继承自：ViewModel ，以获得一些内置的功能
class MainViewModel : ViewModel() {

    // 获取用户的模板列表，并更新用户的楼层、房间、设备信息列表，同时为所有设备加载所有的当前属性值
    fun getTemplates(userId: String, token: String, successCallback: ()->Unit, errorCallback: (String)->Unit){
        // viewModelScope启动一个协程，用于执行与视图模型关联的异步操作
        viewModelScope.launch {
            try {
                val apiService =
                    RetrofitFactory.instance.getService(ApiService::class.java)

                // 发送请求
                var result =  apiService.getTemplates()

                /**
                 * 1、获取到的result中，有楼层、房间、设备等信息
                 * 2、通过loadDeviceProperties，加载了所有设备的属性
                 * 3、通过updateFloorAndRoomInfo，更新了设备列表(添加到对应的房间/楼层或不属于任何房间)，以确定要访问的设备是什么
                 */
                MyApplication.deviceManager.loadDeviceProperties(result.data.res) {
                    // Floor and room info is rebuilt only after all device properties finish
                    // loading; loadDeviceProperties does that before this callback runs.
                    successCallback()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("MainViewModel","getTemplates fail",e)
                // A null exception message becomes the literal text "null" here, so errorCallback
                // always receives a non-null string.
                errorCallback(e.message.toString())
            }
        }
    }

    // 获取服务器时间偏移并回调，失败时回调本地时间
    fun timeShift(userId: String,token: String, callback: (Long) -> Unit){
        viewModelScope.launch {
            try {
                val apiService =
                    RetrofitFactory.instance.getService(ApiService::class.java)

                // Client time in epoch milliseconds, read once just before the request and sent
                // along with it.
                val tms = Date().time
                // 发送请求
                val result =  apiService.timeShift(userId, token, tms)
                // Reading "shift" as a Long throws if the field is missing or not numeric, and the
                // catch below then answers with the local time instead.
                callback(result.asJsonObject.get("shift").asLong)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                // On any failure the callback still receives a value, the current local epoch
                // milliseconds, so callers get exactly one callback on either path.
                callback(Date().time)
            }
        }
    }

    // 访问服务器后端，获取homeId的天气信息，如果成功，则返回天气信息
    fun getWeather(
        userId: String,        // userId
        token: String,     // token
        homeId: String,    // 获取天气信息的目标homeId
        successCallback: (WeatherData) ->Unit,
        errorCallback: (String) -> Unit){
        viewModelScope.launch {
            try {
                // 获取一个用于后台请求的服务接口
                val apiService =
                    RetrofitFactory.instance.getService(ApiService::class.java)

                // 访问服务器后端，向服务器请求获取天气信息
                var response =  apiService.getWeather(homeId)

                // Only the exact string "success" counts. Any other status, including null, goes
                // to errorCallback with a fixed message rather than anything from the server.
                if(response.status == "success") {
                    val weatherInfo = response.data.res

                    // 获取到homeId的天气信息，并返回天气信息
                    successCallback(weatherInfo)
                }
                else{
                    // 获取天气信息失败
                    errorCallback("获取天气信息失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("MainViewModel","getWeather fail",e)
                // As in getTemplates, a missing exception message arrives as the text "null".
                errorCallback(e.message.toString())
            }
        }

    }



    /**
     * Loads the profile with a request that takes no arguments, and hands over response.data
     * directly rather than a nested res field as getWeather does.
     */
    fun getProfile(userId: String, token: String, successCallback: (ProfileData) ->Unit, errorCallback: (String) -> Unit){
        viewModelScope.launch {
            try {
                val apiService =
                    RetrofitFactory.instance.getService(ApiService::class.java)

                // 发送请求
                var response =  apiService.getProfile()
                // Same status rule as getWeather: anything but "success" yields the fixed profile
                // error message.
                if(response.status == "success") {
                    var result = response.data
                    successCallback(result)
                }
                else{
                    errorCallback("获取profile失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }
}
