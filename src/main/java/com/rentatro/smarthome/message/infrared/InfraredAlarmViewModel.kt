/*
 * Loads a device's alarm detail pages and deletes single alarms, each in a viewModelScope
 * coroutine whose result goes to callbacks from the caller. Both methods treat only a status of
 * "success" as success. Other statuses and caught exceptions go to the error callback.
 */
package com.rentatro.smarthome.message.infrared

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.infrared.DeviceAlarmDetailResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class InfraredAlarmViewModel : ViewModel() {
    fun getDeviceDetailAlarm(
        deviceId:String,
        page:Int,
        len:Int,
        userId : String,
        token : String,
        successCallback: (DeviceAlarmDetailResponse) -> Unit,
        errorCallback: (String) -> Unit
    ){
        //使用协程调用服务
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                // Only deviceId, page, len and the credentials come from the caller; the other
                // arguments are fixed, so every call sends the same query shape. The whole
                // response goes to the caller, not just a data field.
                val apiResponse = service.getDeviceAlarmDetail(deviceId, 1, page, len,"reportedAt",-1,userId,token)
                if (apiResponse.status == "success"){
                    successCallback(apiResponse)
                }else{
                    errorCallback("获取红外设备报警详情失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }
    fun deleteAlarmById(
        id:String,
        userId:String,
        token:String,
        successCallback: () -> Unit,
        errorCallback: (String) -> Unit
    ){
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val apiResponse = service.deleteAlarmById(id,userId,token)
                // The reply is read as a JSON object. If "status" is missing or is not a
                // primitive, the exception is caught below and reported through errorCallback.
                val status = apiResponse.get("status").asString
                if (status == "success"){
                    successCallback()
                }else{
                    errorCallback("获取红外设备报警详情失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }



}
