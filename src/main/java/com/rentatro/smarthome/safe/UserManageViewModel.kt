/*
 * Wraps five lock-user operations: listing, adding, renaming, deleting and clearing all users.
 * Each operation is a coroutine in viewModelScope that calls the Retrofit ApiService and reports
 * back through callbacks. A result counts as success only when the response's status is exactly
 * "success". No state is kept here, so callers need no call order.
 */
package com.rentatro.smarthome.safe

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.safe.LockUser
import com.rentatro.smarthome.beans.safe.LockUserInfo
import com.rentatro.smarthome.beans.safe.LockUserName
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class UserManageViewModel : ViewModel() {

    /**
     * Fetches the lock's user list and passes the response's data list to successCallback. Because
     * the work runs in viewModelScope, it stops when the ViewModel is cleared and both callbacks
     * run on the main thread.
     */
    fun getLockUser(userId: String, token: String, homeId:String, deviceId: String, successCallback: (List<LockUser>) -> Unit, errorCallback: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val pwdResponse = RetrofitFactory.instance.getService(ApiService::class.java).getLockUser(homeId,deviceId,userId, token)
                // The status is read from the typed response, so any other value, including a
                // differently cased "Success", goes to the fixed failure message.
                if ( pwdResponse.status == "success") {
                    successCallback(pwdResponse.data)
                } else {
                    errorCallback("获取锁用户信息失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                // When the exception carries no message, toString() on the null message sends the
                // literal text "null" to errorCallback.
                errorCallback(e.message.toString())
            }
        }
    }

    /**
     * Sends the LockUserInfo body for the given home and device and reports only success or
     * failure, with no data.
     */
    fun addLockUser(userId: String, token: String,homeId:String,deviceId: String, data: LockUserInfo, successCallback: () -> Unit, errorCallback: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = RetrofitFactory.instance.getService(ApiService::class.java).addLockUser(homeId,deviceId,data,userId, token)
                // The untyped response is cast to a Gson JsonObject. A response of another shape,
                // or one without a "status" key, throws here and reaches the catch below instead
                // of the else branch.
                if ((resp as com.google.gson.JsonObject).get("status").asString == "success") {
                    successCallback()
                } else {
                    errorCallback("添加锁用户失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }

        }
    }

    /**
     * Here userId names the lock user being edited. userId2 fills the slot that getLockUser fills
     * with its userId, just before the token.
     */
    fun editLockUser(userId2: String, token: String,homeId:String,deviceId: String,userId:String, data: LockUserName, successCallback: () -> Unit, errorCallback: (String) -> Unit) {
        viewModelScope.launch {
            try {

                // The argument order is homeId, deviceId, the edited user, the LockUserName body,
                // userId2 and then the token.
                val resp = RetrofitFactory.instance.getService(ApiService::class.java).editLockUser(homeId,deviceId,userId,data,userId2, token)
                if ((resp as com.google.gson.JsonObject).get("status").asString == "success") {
                    successCallback()
                } else {
                    errorCallback("编辑锁用户失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

    /**
     * Removes a single lock user, with the same userId and userId2 roles as editLockUser.
     */
    fun deleteLockUser(userId2: String, token: String,homeId:String,deviceId: String, userId:String, successCallback: () -> Unit, errorCallback: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = RetrofitFactory.instance.getService(ApiService::class.java).deleteLockUser(homeId,deviceId,userId,userId2, token)
                if ((resp as com.google.gson.JsonObject).get("status").asString == "success") {
                    successCallback()
                } else {
                    errorCallback("编辑锁用户失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

    /**
     * Takes no lock-user id, so it acts on the whole device's user list.
     */
    fun clearLockUser(userId: String, token: String,homeId:String,deviceId: String, successCallback: () -> Unit, errorCallback: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = RetrofitFactory.instance.getService(ApiService::class.java).clearLockUser(homeId,deviceId,userId, token)
                if ((resp as com.google.gson.JsonObject).get("status").asString == "success") {
                    successCallback()
                } else {
                    errorCallback("编辑锁用户失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }


}
