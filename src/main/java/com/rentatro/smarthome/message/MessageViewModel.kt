/*
 * Fetches device reminders in the view model's coroutine scope. Only success or failure is
 * reported through callbacks, and the response data is not passed on.
 */
package com.rentatro.smarthome.message

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class MessageViewModel : ViewModel()  {

    fun getRemind(userId: String, token: String, successCallback: () -> Unit, errorCallback: (errorMsg: String) -> Unit) {
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = service.getRemind(userId,token)
                // Any status other than the literal "success" sends a fixed message to
                // errorCallback.
                if(response.status != "success") {
                    errorCallback("获取设备提醒数据失败")
                } else {
                    successCallback()
                }
            }catch (e:Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                // Thrown errors pass the exception's own message instead, which becomes the text
                // "null" when the exception has no message.
                errorCallback(e.message.toString())
            }
        }
    }

}
