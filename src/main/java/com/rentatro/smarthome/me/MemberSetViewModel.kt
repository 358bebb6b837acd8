/*
 * A view model that runs the member and home network calls for the "me" screens and reports each
 * outcome through caller-supplied callbacks. Each method launches a coroutine in viewModelScope,
 * so the work is cancelled when the view model is cleared. Each method then gets ApiService from
 * RetrofitFactory and treats a "success" status as success. Fetched data is written into the
 * shared MyApplication.meManager and homeManager, not held here. memberDelete depends on
 * getMembers to refresh that shared state after a deletion.
 */
package com.rentatro.smarthome.me

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.me.MemberLeaveHomeInfo
import com.rentatro.smarthome.beans.me.server.MemberDeleteInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class MemberSetViewModel : ViewModel() {
    fun getMembers(successCallback: () -> Unit, errorCallback: (ErrorResponse) -> Unit) {
        viewModelScope.launch {
            try {
                val retrofit = RetrofitFactory.instance
                val apiService = retrofit.getService(ApiService::class.java)
                val response = apiService.getMembers()
                if (response.status == "success") {
                    MyApplication.meManager.loadData(
                        response.data.res.owner,
                        response.data.res.members
                    )
                    // This runs after loadData so the profile is read from meManager's current
                    // userData, which may be null.
                    MyApplication.meManager.initMemberProfile(MyApplication.meManager.userData?.profile)

                    successCallback()
                } else {
                    errorCallback(ErrorResponse("获取成员失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                // The empty message with the exception attached lets callers tell a thrown failure
                // from a server-reported one.
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    fun memberLeaveHome(
        userId: String,
        token: String,
        data: MemberLeaveHomeInfo,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val retrofit = RetrofitFactory.instance
                val apiService = retrofit.getService(ApiService::class.java)
                val res = apiService.leaveHome(data, userId, token)
                // The response is a raw JSON object, so a missing "status" key makes the lookup
                // null and the read throw, which lands in the catch block.
                if (res["status"].asString == "success") {
                    successCallback()
                } else {
                    errorCallback(ErrorResponse("离开家庭失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    fun memberDelete(
        id: String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val retrofit = RetrofitFactory.instance
                val apiService = retrofit.getService(ApiService::class.java)
                val res = apiService.deleteMember(MemberDeleteInfo(id))
                if (res["status"].asString == "success") {
                    // On success the member list is fetched again, so successCallback fires only
                    // after that refresh. A failed refresh reaches errorCallback even though the
                    // deletion itself went through.
                    getMembers(successCallback, errorCallback)
                } else {
                    // JsonElement.asString reads a string message without its JSON quotes.
                    errorCallback(ErrorResponse(res["data"].asJsonObject["message"].asString))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }
    }

    fun getHome(
        appInfo: AppInfo,
        userId: String,
        token: String,
        successCallback: () -> Unit,
        errorCallback: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val retrofit = RetrofitFactory.instance
                val apiService = retrofit.getService(ApiService::class.java)
                val res = apiService.getHome(appInfo)
                if (res.status == "success") {
                    // If homeData is null the safe call skips the write yet successCallback still
                    // runs. A null res.data.res sets members to null.
                    MyApplication.homeManager.homeData?.members = res.data.res?.members
                    successCallback()
                } else {
                    errorCallback("更新家庭成员失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                // This callback takes a String, so an exception without a message is reported as
                // the text "null".
                errorCallback(e.message.toString())
            }
        }
    }
}
