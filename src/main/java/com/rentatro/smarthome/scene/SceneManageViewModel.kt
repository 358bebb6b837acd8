/*
 * Wraps four scene network calls in coroutines on viewModelScope. Each call builds an ApiService
 * from RetrofitFactory, makes one request and reports back through the caller's callbacks. Any
 * exception is printed, logged and passed to errorCallback as its message. getModes hands the
 * parsed mode list to MyApplication.sceneManager together with successCallback. setShare,
 * deleteSceneMode and sort decide success by whether the response's "status" field equals
 * "success". Because viewModelScope runs on the main dispatcher, callbacks run on the main thread,
 * and none of them fires if the ViewModel is cleared before the request finishes.
 */
package com.rentatro.smarthome.scene

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.scene.Mode
import com.rentatro.smarthome.beans.scene.ModeResponse
import com.rentatro.smarthome.beans.mode.server.SceneSortInfo
import com.rentatro.smarthome.beans.mode.server.ShareEditInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class SceneManageViewModel : ViewModel() {

    fun getModes(
        userId: String,
        token: String,
        homeId: String,
        successCallback: (List<Mode>) -> Unit,
        errorCallback: (String?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val service: ApiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // The service result is written to JSON and read back as ModeResponse, so it is
                // parsed into that class whatever type getModes returns. A body without data then
                // fails on the next line and reaches errorCallback.
                val response: ModeResponse = Gson().fromJson(Gson().toJson(service.getModes(homeId)), ModeResponse::class.java)
                // successCallback is not called here. It goes to sceneManager.initData along with
                // the list of modes.
                MyApplication.sceneManager.initData(response.data.res, successCallback)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }


    fun setShare(
        shareEditInfo: ShareEditInfo,
        userId: String,
        token: String,
        successCallback: () -> Unit,
        errorCallback: (String?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val service: ApiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val resp = service.setShare(shareEditInfo, userId, token)
                // If the status field is missing or unreadable, this throws, and the catch below
                // turns that into an errorCallback call.
                if (resp.get("status").asString == "success") {
                    successCallback()
                } else {
                    // The whole response text is passed as the error message.
                    errorCallback(resp.toString())
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }



    /**
     * There is no success callback, so the caller hears back only when the deletion fails, with
     * either the response text or an exception message.
     */
    fun deleteSceneMode( userId: String,
                         token: String, modeId:String,
                         errorCallback: (String?) -> Unit){
        viewModelScope.launch {
            try {
                val service: ApiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val jsonObject = service.deleteMode(modeId,userId,token)
                if (jsonObject.get("status").asString != "success") {
                    errorCallback(jsonObject.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }





    fun sort(
        sceneSortInfo: SceneSortInfo,
        userId: String,
        token: String,
        successCallback: () -> Unit,
        errorCallback: (String?) -> Unit){
        viewModelScope.launch {
            try {
                val service:ApiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val resp = service.sort(sceneSortInfo, userId, token)
                if (resp.get("status").getAsString() == "success") {
                    successCallback.invoke()
                } else {
                    // Unlike setShare, a status other than "success" yields a fixed message rather
                    // than the response text.
                    errorCallback("排序失败")
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }
}
