/*
 * Fetches a home's repair records for a user and reports them through one of two callbacks. The
 * request runs in a viewModelScope coroutine, so it stops when the ViewModel is cleared. Unlike
 * the operation-record query, it takes no paging arguments.
 */
package com.rentatro.smarthome.me

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.repair.RepairRecord
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class RepairRecordViewModel : ViewModel() {
    /**
     * 获取用户的报修记录
     */
    fun getServiceList(
        userId: String,
        token: String,
        homeId: String,
        successCallback: (List<RepairRecord>) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val bean = RetrofitFactory.instance.getService(ApiService::class.java).getServiceList(homeId,
                    userId,token)
                // A status other than "success" maps to a fixed failure message. Thrown
                // exceptions, handled below, map to an empty message with the exception attached.
                if (bean.status == "success") {
                    // 处理获取报修记录成功的情况
                    successCallback(bean.data.services)
                } else {
                    // 处理获取报修记录失败的情况
                    errorCallback(ErrorResponse("获取报修记录失败"))
                }
            } catch (e:Exception) {
                // 处理请求失败的情况
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(ErrorResponse("", e))
            }
        }

    }
}
