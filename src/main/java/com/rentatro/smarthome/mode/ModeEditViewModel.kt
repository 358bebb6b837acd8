/*
 * Sends mode create, edit and list requests to the server through the shared Retrofit ApiService,
 * each in a coroutine tied to the ViewModel's lifetime. Any exception is reported through the
 * caller's error callback as an ErrorResponse. Only the list request has a success callback, and
 * it first stores the fetched modes in the application's shared mode manager.
 */
package com.rentatro.smarthome.mode

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.mode.ModeResponse
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ModeEditViewModel: ViewModel() {

        fun createCustomScene(
            sceneCreateInfo: ModeCreateInfo,
            userId: String,
            token: String,
            errorCallback: (ErrorResponse) -> Unit
        ) {
            // The request runs in viewModelScope, which uses the main dispatcher, so the error
            // callback is delivered on the main thread.
            viewModelScope.launch {
                try {
                    val response = RetrofitFactory.instance.getService(ApiService::class.java).createCustomScene(sceneCreateInfo, userId, token)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.i("请求失败", e.message.toString())
                    errorCallback(ErrorResponse("", e))
                }

            }

        }


    fun editCustomScene(
        sceneEditInfo: ModeEditInfo,
        userId: String,
        token: String,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        // 调用网络请求接口
        viewModelScope.launch {
            try {

                // A null _id throws here inside the try, so it reaches errorCallback just like a
                // network failure.
                val response=  RetrofitFactory.instance.getService(ApiService::class.java).editCustomScene(
                    sceneEditInfo._id!!,
                    sceneEditInfo,
                    userId,
                    token
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                // 请求失败的处理逻辑
                errorCallback(ErrorResponse("", e))
            }
        }


    }


    fun getModeList(
        userId: String,
        token: String,
        homeId: String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {

        viewModelScope.launch {
            try {
                val modeList: ModeResponse = RetrofitFactory.instance.getService(ApiService::class.java).getModes(homeId)

                // Only a status of exactly "success" counts as valid; any other value reports a
                // fixed error and leaves the stored modes unchanged.
                if (modeList.status=="success"){
                    // The stored modes are replaced off the main thread, and successCallback runs
                    // on Main only after initData returns, so callers see the updated modes. An
                    // exception from initData is caught below.
                    withContext(Dispatchers.Default) {
                        //修改全局数据中记录的模式
                        MyApplication.modeManager.initData(modeList.data.res)

                        withContext(Dispatchers.Main) {
                            successCallback()
                        }
                    }

                }else{
                    errorCallback(ErrorResponse("获取模式失败"))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                errorCallback(ErrorResponse("", e))
            }


        }

    }
}
