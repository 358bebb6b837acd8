/*
 * Fetches server time offset, smart/project lists and home plus template data through the Retrofit
 * ApiService, each in a viewModelScope coroutine. Results reach the UI through two LiveData fields
 * or a callback, and failures are logged and replaced by fallback values. getHomeAndTemplate runs
 * its requests in sequence: it caches the home response and loads it into homeManager, stops if no
 * home exists, and otherwise fetches templates, caches them and loads them into deviceManager
 * before publishing the home response.
 */
package com.rentatro.smarthome.ui

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.home.HomeResponse
import com.rentatro.smarthome.beans.homes.HomesRes
import com.rentatro.smarthome.data.Response
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.Util
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Main3ViewModel : ViewModel() {
    /**
     * Only getHomeAndTemplate sets this, with either the home response or an error wrapper.
     */
    val homeResponse = MutableLiveData<Response<HomeResponse>>()
    val homesDataData = MutableLiveData<HomesRes>()

    /**
     * 获取时间偏移
     */
    fun timeShift(userId:String,token:String,callback: (time:Long) -> Unit){
        viewModelScope.launch {
            try {
                val api = RetrofitFactory.instance.getService(ApiService::class.java)
                val res = api.timeShift(userId,token, Date().time)
                // If the "shift" field is missing or the request fails, the catch passes 0 to the
                // callback instead.
                val time = res.get("shift").asLong
                callback(time)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                callback(0)
            }
        }
    }

    /**
     * 请求 getSmartAndProject，成功时更新 homesDataData
     */
    fun getSmartAndProject(){
        viewModelScope.launch {
            try {
                val api = RetrofitFactory.instance.getService(ApiService::class.java)
                val res = api.getSmartAndProject()
                // Any other status leaves homesDataData unchanged and sends no error to observers.
                if(res.status == "success"){
                    homesDataData.value = res.data.res
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败",e.message.toString())
            }
        }
    }

    /**
     * 获取家庭数据，存在家庭时再获取模板并加载设备数据
     */
    fun getHomeAndTemplate(appInfo:AppInfo){
        viewModelScope.launch {
            try {
                Log.e("HomeViewModel","manager data is loss")
                val api = RetrofitFactory.instance.getService(ApiService::class.java)
                val res = api.getHome(appInfo)
                if(res.status == "success"){
                    // The home data is cached and loaded before homeResponse is emitted, so
                    // observers are notified only after homeManager holds it.
                    withContext(Dispatchers.Default) {
                        Util.cacheApiData(MyApplication.application, "home_response", res)
                        MyApplication.homeManager.loadHomeData(res)
                    }
                }else{
                    homeResponse.value = Response(error = ErrorResponse("获取家庭信息失败"))
                    return@launch
                }
                // With no home, the response is emitted without fetching templates, so
                // deviceManager is not loaded.
                if(res.data.res?.home == null){
                    homeResponse.value = Response(res)
                    return@launch
                }
                val templates = api.getTemplates()
                withContext(Dispatchers.Default){
                    Util.cacheApiData(MyApplication.application,"template_data",templates.data.res)
                    MyApplication.deviceManager.loadDeviceData(templates.data.res)
                    // postValue is used because this block runs on a Default thread, and setting
                    // the value directly requires the main thread.
                    homeResponse.postValue(Response(res))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败",e.message.toString())
                // A failure in either request emits an error with an empty message and the
                // exception attached.
                homeResponse.value = Response(error = ErrorResponse("", e))
            }
        }
    }
}
