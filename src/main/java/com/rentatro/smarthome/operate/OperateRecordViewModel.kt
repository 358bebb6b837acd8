/*
 * Fetches one page of a home's operation records and reports the outcome through callbacks. A
 * "success" status passes the record list, any other status passes a fixed message, and an
 * exception passes its message.
 */
package com.rentatro.smarthome.operate

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.operate.Operation
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class OperateRecordViewModel : ViewModel() {
    fun getOperateRecord(
        userId: String,
        token: String,
        homeId: String,
        page: Int,
        len: Int,
        successCallback: (List<Operation>) -> Unit,
        errorCallback: (String) -> Unit
    ) {
        // viewModelScope cancels this coroutine when the ViewModel is cleared, so after that
        // neither callback may run.
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val response = service.getOperateRecord(homeId, page, len, "createdAt", -1, userId, token)
                if (response.status == "success") {
                    successCallback(response.data.operations)
                } else {
                    errorCallback("获取操作记录失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                // If the exception has no message, errorCallback receives the text "null".
                errorCallback(e.message.toString())
            }
        }
    }
}
