/*
 * Fetches the current user on viewModelScope and publishes each outcome as a Response in one
 * LiveData. That is data on success, a fixed error on any other status, or an error wrapping the
 * exception when the call throws. A successful user is also stored in the shared meManager before
 * it is published.
 */
package com.rentatro.smarthome.ui.me

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.me.UserData
import com.rentatro.smarthome.data.Response
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.launch

class MeViewModel : ViewModel() {

    private val users = MutableLiveData<Response<UserData>>()

    fun getUserData(): MutableLiveData<Response<UserData>> {
        return users
    }

    fun getUser() {
        viewModelScope.launch {
            try {
                val results = RetrofitFactory.instance
                    .getService(ApiService::class.java)
                    .getUser()

                // Only the exact status string "success" counts; anything else becomes an error
                // response.
                if (results.status == "success") {
                    MyApplication.meManager.userData = results.data

                    val users = Response(MyApplication.meManager.userData)

                    // setValue is usable here because viewModelScope launches on the main thread.
                    this@MeViewModel.users.setValue(users)
                } else {
                    val userError = Response<UserData>(error = ErrorResponse("获取用户信息失败"))
                    this@MeViewModel.users.setValue(userError)
                }
            } catch (e: Exception) {
                e.printStackTrace()

                LogUtil.error("请求失败", e.message.toString())

                val error = Response<UserData>(error = ErrorResponse("", e))
                users.value = error
            }
        }
    }
}
