/*
 * Sends project-detail requests through the Retrofit ApiService inside viewModelScope, so a
 * pending request is cancelled when this ViewModel is cleared. Results reach the caller only
 * through the passed-in callbacks. Fetched project data is also stored in
 * MyApplication.projectManager before success is reported.
 */
package com.rentatro.smarthome.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.project.JobLikeInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class ProjectDetailViewModel : ViewModel() {

    /**
     * On success, res.data is stored in projectManager before successCallback runs, so the
     * callback reads the new data. A server-side failure passes res.errorMessage, and a thrown
     * exception passes an empty message with the exception.
     */
    fun getProjectInfo(
        url:String,
        contract:String,
        id:String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val res = RetrofitFactory.instance.getService(ApiService::class.java)
                    .getProjectInfo(url,contract,id)
                if (res.success) {
                    MyApplication.projectManager.initData(res.data)
                    successCallback()
                } else {
                    errorCallback(ErrorResponse(res.errorMessage))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败",e.message.toString())
                errorCallback(ErrorResponse("",e))
            }
        }
    }

    /**
     * Only failures reach callBack, and a successful like or unlike produces no call.
     */
    fun jobLike(
        url: String,
        likeInfo: JobLikeInfo,
        callBack: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val res = RetrofitFactory.instance.getService(ApiService::class.java)
                    .jobLike(url,likeInfo.projectJobId,likeInfo.operTime,likeInfo.isLike)
                if (!res.success) {
                    callBack(ErrorResponse(res.errorMessage))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败",e.message.toString())
                callBack(ErrorResponse("",e))
            }

        }
    }



}
