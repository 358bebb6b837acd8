/*
 * Runs the scene list's server calls for loading, deleting and editing modes, each in a coroutine
 * tied to the ViewModel's lifetime. Every method gets the ApiService from RetrofitFactory, makes
 * its call and sends any thrown exception to the caller's errorCallback as message text. Loaded
 * modes are not returned directly; they go to the shared MyApplication.sceneManager, which also
 * receives the success callback.
 */
package com.rentatro.smarthome.scene

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.scene.Mode
import com.rentatro.smarthome.beans.scene.ModeResponse
import com.rentatro.smarthome.beans.scene.server.SceneEditInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class SceneListViewModel : ViewModel() {

    fun getModes(userId: String, token: String, homeId: String, successCallback: (List<Mode>) -> Unit,
                 errorCallback: (String) -> Unit){
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // The reply is turned into ModeResponse by a JSON round trip, so a missing data
                // field stays null and the following access throws into the catch block.
                val response = Gson().fromJson(Gson().toJson(apiService.getModes(homeId)), ModeResponse::class.java)
                //load modeList in MySceneManager
                MyApplication.sceneManager.initData(response.data.res,successCallback)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                // When e.message is null, the callback receives the text "null".
                errorCallback(e.message.toString())
            }
        }
    }

    fun deleteSceneMode(userId: String, token: String, modeId:String,
            errorCallback: (String) -> Unit){
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val result = apiService.deleteMode(modeId,userId,token)
                // Any status other than "success" reports the whole reply as text, while success
                // signals nothing to the caller.
                if (result.get("status").asString != "success") {
                    errorCallback(result.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

    fun editCustomScene(sceneEditInfo: SceneEditInfo, userId: String, token: String,
             errorCallback: (String) -> Unit){
        viewModelScope.launch {
            try {
                //上传用来改变的数据

                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // The _id!! throws into the catch block when the scene has no id, and the Gson
                // round trip carries over only fields whose JSON names match ModeEditInfo.
                val result = apiService.editCustomScene(sceneEditInfo._id!!,Gson().fromJson(Gson().toJson(sceneEditInfo), ModeEditInfo::class.java),userId,token)

            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败",e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }
}
