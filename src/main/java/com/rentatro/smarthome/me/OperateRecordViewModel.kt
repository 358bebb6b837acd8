/*
 * Fetches one page of operation records for a home and reports the result through callbacks rather
 * than observable state. Each call launches its own coroutine in viewModelScope, so the coroutine
 * is cancelled when the ViewModel is cleared. Overlapping calls are not coordinated here.
 */
package com.rentatro.smarthome.me

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.operate.Operation
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class OperateRecordViewModel : ViewModel() {
    /**
     * 获取操作记录
     */
    fun getOperateRecord(
        userId: String,
        token: String,
        homeId: String,
        page:Int,
        len:Int,
        successCallback: (List<Operation>) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val bean = RetrofitFactory.instance.getService(ApiService::class.java).getOperateRecord(
                    homeId = homeId,
                    page = page,
                    len = len,
                    sort = "createdAt",
                    order = -1,
                    userId = userId,
                    token = token
                )
                // Any status other than "success" goes to errorCallback with a fixed message, and
                // the response data is not passed on.
                if (bean.status == "success") {
                    successCallback(bean.data.operations)
                } else {
                    // 处理获取操作记录失败的情况
                    errorCallback(ErrorResponse("获取操作记录失败"))
                }
            } catch (e:Exception) {
                // 处理请求失败的情况
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                // Exceptions from the request or its parsing reach errorCallback with an empty
                // message and the exception attached.
                errorCallback(ErrorResponse("", e))
            }
        }

    }
}
