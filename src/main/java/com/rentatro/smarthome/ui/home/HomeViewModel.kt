/*
 * Backs the home screen with LiveData that views observe: each fetch method launches a coroutine
 * in viewModelScope and calls the API through a service from RetrofitFactory. Successful results
 * are copied into the shared managers on MyApplication, and the values published are read back
 * from those managers. Record and room failures publish a Response carrying an ErrorResponse,
 * while weather and profile failures fall back to a file cache written on earlier successes.
 * setOperateRecord and getHomeData republish manager state without a request, and editMyRoom sends
 * homeManager's room list and then calls getMyRoom to refresh it.
 */
package com.rentatro.smarthome.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.home.HomeData
import com.rentatro.smarthome.beans.home.MyRoom
import com.rentatro.smarthome.beans.home.MyRoomInfo
import com.rentatro.smarthome.beans.home.OperateRecord
import com.rentatro.smarthome.beans.home.User
import com.rentatro.smarthome.beans.me.ProfileData
import com.rentatro.smarthome.beans.weather.WeatherData
import com.rentatro.smarthome.data.Response
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.Util

import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    val homeDataData = MutableLiveData<Response<HomeData>>()
    /**
     * Seeded once when the ViewModel is built; nothing in this class updates it afterwards.
     */
    val deviceTypeMapData = MutableLiveData<Map<String, List<String>>>().apply {
        value = MyApplication.deviceManager.deviceTypeMap
    }
    val weatherData = MutableLiveData<WeatherData>()
    val userInfoData = MutableLiveData<User>()
    val recentOperateRecordListData = MutableLiveData<Response<List<OperateRecord>>>()
    val myRoomListData = MutableLiveData<Response<List<MyRoom>>>()

    fun getOperateRecord() {
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = service.getOperateRecord()
                // Only the exact status string "success" counts; any other status publishes an
                // error with a fixed message.
                if (response.status == "success"){
                    // Keep at most the six most recent records
                    response.data.res?.sorts?.let {
                        // A list of 10 records keeps indices 0 through 5, while a list of 6 or
                        // fewer is stored whole.
                        if (it.size > 6){
                            MyApplication.deviceManager.recentOperateRecordList = it.subList(0, 6)
                        } else {
                            MyApplication.deviceManager.recentOperateRecordList = it
                        }
                    }
                    // Sent even when res or sorts is null, in which case the previously stored
                    // list is published again.
                    recentOperateRecordListData.value = Response(MyApplication.deviceManager.recentOperateRecordList)
                } else {
                    recentOperateRecordListData.value = Response(error = ErrorResponse("获取最近操作记录失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                // Uses an empty message with the exception attached, unlike the message-only error
                // for a non-success status.
                recentOperateRecordListData.value = Response(error = ErrorResponse("", e))
            }
        }
    }

    fun setOperateRecord() {
        // Republishes whatever deviceManager currently holds without a network call.
        recentOperateRecordListData.value = Response(MyApplication.deviceManager.recentOperateRecordList)
    }

    fun getWeather(homeId: String) {
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = service.getWeather(homeId)
                // A non-success status publishes nothing and does not read the cache; only a
                // thrown exception reaches the fallback.
                if (response.status == "success"){
                    // Cached before publishing so the catch branch can later restore the latest
                    // successful weather.
                    Util.cacheApiData(context = MyApplication.application, "weather_data", response.data.res)
                    weatherData.value = response.data.res
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("HomeViewModel", "getWeather fail", e)
                // Fall back to the last cached weather
                val cacheData = Util.loadCacheApiData(
                    context = MyApplication.application,
                    "weather_data",
                    WeatherData::class.java
                )
                // With nothing cached, weatherData keeps its previous value, which may still be
                // unset.
                if (cacheData != null) {
                    weatherData.value = cacheData
                }
            }
        }
    }

    fun getMyRoom() {
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = service.getMyHomes()
                if (response.status == "success"){
                    response.data.res?.sorts?.let {
                        // A null sorts list leaves myRoomList unchanged.
                        MyApplication.homeManager.myRoomList = it
                    }
                    myRoomListData.value = Response(MyApplication.homeManager.myRoomList)
                } else {
                    myRoomListData.value = Response(error = ErrorResponse("获取我的房间"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                myRoomListData.value = Response(error = ErrorResponse("", e))
            }
        }
    }

    fun editMyRoom() {
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                // Sends the whole list held by homeManager, so callers must change myRoomList
                // before calling this.
                val myRoomInfo = MyRoomInfo(MyApplication.homeManager.myRoomList)
                val response = service.editMyRoom(myRoomInfo)
                // Status is read by key lookup on the raw response rather than from a typed field.
                if (response["status"].asString == "success") {
                    // Refetches rooms in a new coroutine, so observers receive the server's list
                    // rather than the locally edited one.
                    getMyRoom()
                } else {
                    myRoomListData.value = Response(error = ErrorResponse("编辑房间失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                myRoomListData.value = Response(error = ErrorResponse("", e))
            }
        }
    }

    fun getProfile() {
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = service.getProfile()
                if (response.status == "success"){
                    // Stores the whole ProfileData, the same type the fallback reads back.
                    Util.cacheApiData(context = MyApplication.application, fileName = "profile_data", response.data)
                    MyApplication.meManager.initMemberProfile(response.data)
                    // Read from homeManager only after meManager has been given the new profile;
                    // the fallback keeps the same order.
                    userInfoData.value = MyApplication.homeManager.getUserInfo()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                // Fall back to the last cached profile
                val cacheData = Util.loadCacheApiData(
                    context = MyApplication.application,
                    "profile_data",
                    ProfileData::class.java
                )
                if (cacheData != null) {
                    MyApplication.meManager.initMemberProfile(cacheData)
                    userInfoData.value = MyApplication.homeManager.getUserInfo()
                }
            }
        }
    }

    fun getHomeData() {
        // Synchronous and local, so observers see the value immediately.
        homeDataData.value = Response(MyApplication.homeManager.homeData)
    }
}
