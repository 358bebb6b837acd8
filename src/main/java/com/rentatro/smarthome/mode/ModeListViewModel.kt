/*
 * Sends mode-delete and custom-scene-edit requests in viewModelScope without blocking the caller,
 * and reports problems only through errorCallback. No callback runs on success. Each call fetches
 * the ApiService from RetrofitFactory afresh.
 */
package com.rentatro.smarthome.mode

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class ModeListViewModel : ViewModel() {


    fun deleteMode(
        userId: String,
        token: String,
        modeId: String,
        errorCallback: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val response = RetrofitFactory.instance.getService(ApiService::class.java).deleteMode(modeId,userId,token)
                // Any "status" value other than "success" counts as failure, and the whole
                // response text is handed to errorCallback.
                if (response.get("status").asString != "success") {
                    errorCallback(response.toString())
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

    fun editCustomScene(sceneEditInfo: ModeEditInfo, userId: String, token: String, errorCallback: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // The response status is not checked here, so only exceptions reach errorCallback.
                // A null _id throws at the !! and is reported the same way.
                val response = RetrofitFactory.instance.getService(ApiService::class.java).editCustomScene(sceneEditInfo._id!!,sceneEditInfo,userId,token)

            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }
}
