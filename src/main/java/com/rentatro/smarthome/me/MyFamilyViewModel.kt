/*
 * Runs the family-member requests in viewModelScope coroutines and reports each outcome only
 * through the supplied callbacks, never through return values. getMembers writes the owner and
 * member list into MyApplication.meManager. memberDelete does not touch local state itself; on
 * success it chains into getHome, which writes the refreshed member list into
 * MyApplication.homeManager. Errors reach getMembers and memberLeaveHome callers as ErrorResponse
 * objects, but memberDelete and getHome callers receive plain strings.
 */
package com.rentatro.smarthome.me

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.home.User
import com.rentatro.smarthome.beans.me.MemberLeaveHomeInfo
import com.rentatro.smarthome.beans.me.server.MemberDeleteInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class MyFamilyViewModel : ViewModel() {
    fun getMembers(successCallback:()->Unit, errorCallback: (ErrorResponse)->Unit){
        viewModelScope.launch {
            try{
                val repository = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = repository.getMembers()
                if(response.status == "success"){
                    // loadData must run before initMemberProfile, which then reads
                    // meManager.userData?.profile and so may receive null.
                    MyApplication.meManager.loadData(response.data.res.owner, response.data.res.members)
                    MyApplication.meManager.initMemberProfile(MyApplication.meManager.userData?.profile)
                    successCallback()
                }
                else{
                    // Any status other than "success" gets this fixed message, while a thrown
                    // exception instead produces an ErrorResponse with an empty message that
                    // carries the exception.
                    errorCallback(ErrorResponse("获取成员失败"))
                }
            }catch (e:Exception){
                e.printStackTrace()
                Log.i("请求失败","${e.message}")
                errorCallback(ErrorResponse("",e))
            }
        }
    }
    /**
     * Success here changes no local data, so refreshing the member list after leaving is left to
     * the caller.
     */
    fun memberLeaveHome(userId: String, token: String, data: MemberLeaveHomeInfo, successCallback: () -> Unit, errorCallback: (ErrorResponse) -> Unit){
        viewModelScope.launch{
            try{
                val repository = RetrofitFactory.instance.getService(ApiService::class.java)
                // A missing "status" field throws and is reported through errorCallback.
                val resp = repository.leaveHome(data,userId,token)
                if(resp.get("status").asString == "success"){
                    successCallback()
                }else{
                    errorCallback(ErrorResponse("离开家庭失败"))
                }

            }catch (e:Exception){
                e.printStackTrace()
                Log.i("请求失败","${e.message}")
                errorCallback(ErrorResponse("",e))
            }
        }
    }
    fun memberDelete(appInfo: AppInfo, userId: String, token: String, user: User, successCallback: () -> Unit, errorCallback: (String) -> Unit){
        viewModelScope.launch{
            try{
                val repository = RetrofitFactory.instance.getService(ApiService::class.java)
                // Only the member's _id is sent; appInfo, userId and token are used just for the
                // follow-up reload.
                val resp = repository.deleteMember(MemberDeleteInfo(user._id))
                if(resp.get("status").asString == "success"){
                    // Reload the home so the member list reflects the deletion
                    getHome(appInfo,userId,token,successCallback,errorCallback)
                }else{
                    // asString yields the message text without JSON quoting.
                    errorCallback(resp.get("data").asJsonObject.get("message").asString)
                }
            }catch (e:Exception){
                e.printStackTrace()
                Log.i("请求失败","${e.message}")
                // When the exception has no message, the callback receives the text "null".
                errorCallback(e.message.toString())
            }
        }
    }
    fun getHome(appInfo: AppInfo, userId: String, token: String, successCallback: () -> Unit, errorCallback: (String) -> Unit){
        viewModelScope.launch {
            try{
                val repository = RetrofitFactory.instance.getService(ApiService::class.java)
                val resp = repository.getHome(appInfo)
                if(resp.status == "success"){
                    // If homeData is null the assignment is skipped but successCallback still
                    // runs; a missing res sets members to null.
                    MyApplication.homeManager.homeData?.members = resp.data.res?.members
                    successCallback()
                }else{
                    errorCallback("更新家庭成员失败")
                }
            }catch (e: Exception){
                e.printStackTrace()
                Log.i("请求失败","${e.message}")
                errorCallback(e.message.toString())
            }
        }
    }
}
