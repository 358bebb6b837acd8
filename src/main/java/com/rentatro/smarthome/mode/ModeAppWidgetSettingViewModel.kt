/*
 * Requests a home's mode list from ApiService inside viewModelScope, so the call is cancelled with
 * the ViewModel. Any exception during service lookup or the request is printed, logged, and passed
 * to errorCallback as an ErrorResponse with an empty first argument.
 */
package com.rentatro.smarthome.mode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.launch

class ModeAppWidgetSettingViewModel: ViewModel() {
   //获取情景列表
   fun getModes(userId: String, token: String, homeId: String, successCallback: (List<Mode>) -> Unit, errorCallback: (ErrorResponse) -> Unit) {
      viewModelScope.launch {
         try {
            val apiService: ApiService = RetrofitFactory.instance.getService(ApiService::class.java)
            val response = apiService.getModes(homeId)
         } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.error("请求失败", e.message.toString())
            errorCallback(ErrorResponse("", e))
         }
      }
   }
}
