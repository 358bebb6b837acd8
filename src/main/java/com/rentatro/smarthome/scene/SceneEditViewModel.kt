/*
 * Sends requests to create or edit a custom scene from viewModelScope, so they are cancelled when
 * the ViewModel is cleared. Each call gets the service from RetrofitFactory and converts the scene
 * bean into the matching mode bean before sending it. Any exception is logged and its message is
 * passed to errorCallback.
 */
package com.rentatro.smarthome.scene

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.scene.server.SceneCreateInfo
import com.rentatro.smarthome.beans.scene.server.SceneEditInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class SceneEditViewModel : ViewModel() {

    fun createCustomScene(
        sceneCreateInfo: SceneCreateInfo, userId: String, token: String, errorCallback: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                // Gson round trip: the scene bean is written as JSON and read back as
                // ModeCreateInfo, so only fields whose JSON names match are carried over.
                val result = service.createCustomScene(Gson().fromJson(Gson().toJson(sceneCreateInfo), ModeCreateInfo::class.java), userId, token)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }


    fun editCustomScene(
        sceneEditInfo: SceneEditInfo, userId: String, token: String, errorCallback: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                // If _id is null, the !! throws inside the try, so no request is sent and
                // errorCallback receives the exception's message.
                val result = service.editCustomScene(sceneEditInfo._id!!, Gson().fromJson(Gson().toJson(sceneEditInfo), ModeEditInfo::class.java), userId, token)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

}
