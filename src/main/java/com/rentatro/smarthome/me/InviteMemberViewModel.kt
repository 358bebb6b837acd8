/*
 * Sends a member invitation through the Retrofit ApiService on viewModelScope and reports the
 * result only through the two callbacks passed in, not through observable state. The callbacks run
 * on viewModelScope's main dispatcher.
 */
package com.rentatro.smarthome.me

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.me.InviteCodeData
import com.rentatro.smarthome.beans.me.InviteCodeResponse
import com.rentatro.smarthome.beans.me.server.InviteCodeInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class InviteMemberViewModel : ViewModel() {

    fun memberInvitation(userId: String,token:String,data: InviteCodeInfo,
                         successCallback:(InviteCodeData) -> Unit, errorCallback: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val api = RetrofitFactory.instance.getService(ApiService::class.java)
                val response: InviteCodeResponse = api.memberInvitation(data,userId,token)
                // Only the exact status "success" passes response.data on; any other status calls
                // errorCallback with a fixed message and ignores the body.
                if (response.status == "success") {
                    successCallback(response.data)
                } else {
                    errorCallback("创建二维码失败")
                }
            }catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }

        }
    }

}
