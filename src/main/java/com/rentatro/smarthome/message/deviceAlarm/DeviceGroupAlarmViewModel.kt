/*
 * Runs the two alarm-group server calls in coroutines tied to this ViewModel's lifetime and
 * reports each outcome through callbacks from the caller, not through observable state. Each call
 * gets an ApiService from RetrofitFactory, sends the request, and compares the response status
 * with "success". A match goes to the success callback. Any other status, or any thrown exception,
 * goes to the error callback with a message. Nothing is stored between calls, so the two methods
 * can be called in any order.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.beans.deviceAlarm.AlarmGroupEditInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class DeviceGroupAlarmViewModel : ViewModel() {
    fun getDeviceGroupAlarm(
        deviceId:String,
        handled:Int,
        userId: String,//传入userId
        token: String,//传入token
        successCallback: (List<Alarm>) -> Unit,
        errorCallback: (String) -> Unit
    ){
        //使用协程调用服务
        viewModelScope.launch {
            // Network and parsing failures are caught here instead of leaving the coroutine. A
            // null exception message reaches the callback as the text "null".
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val apiResponse = service.getDeviceGroupAlarm(deviceId,handled,userId,token)
                // Only the exact string "success" counts as success; any other status gets a fixed
                // failure message.
                if (apiResponse.status == "success"){
                    successCallback(apiResponse.data)
                }else{
                    errorCallback("获取设备报警组失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

    fun editGroupAlarm(
        deviceId: String,                                                                       // 设备id
        propertyName:String,                                                                    // 报警属性名称
        status:Int,                                                                             // 报警状态
        userId: String,                                                                         //传入userId
        token: String,                                                                          //传入token
        successCallback: () -> Unit,
        errorCallback: (String) -> Unit
    ){
        //使用协程调用服务
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                // The request body carries the property name, the requested status, and a method
                // that MyApplication.alarmManager looks up from that same property name.
                val info = AlarmGroupEditInfo(MyApplication.alarmManager.getSuggestedMethod(propertyName),status,propertyName)
                val apiResponse = service.editGroupAlarm(deviceId,info,userId,token)
                // This local status hides the status parameter, so from here on the name means the
                // server's reply and not the requested alarm state.
                val status = apiResponse.status
                if (status == "success"){
                    successCallback()
                }else{
                    errorCallback("操作报警失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

}
