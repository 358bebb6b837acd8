package com.rentatro.smarthome.manager

import android.util.Log
import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.scene.Mode
import com.rentatro.smarthome.beans.scene.ModeRes
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory

suspend fun getModes(homeId:String, userId:String, token:String, successCallback: (MutableList<Mode>) -> Unit, errorCallback: (errorMsg:String) -> Unit) {
    try {
        val apiHelp = RetrofitFactory.instance.getService(ApiService::class.java)
        val result = apiHelp.getModes(homeId)
        if(result.status == "success") {
            // successCallback is handed to initData rather than called here, so success is
            // signalled from there.
            // getModes answers in beans.mode; the same JSON is read again as the beans.scene list.
            MyApplication.sceneManager.initData(Gson().fromJson(Gson().toJson(result.data), ModeRes::class.java).res,successCallback)
        }else{
            errorCallback("获取情景模式失败")
        }
    } catch (e:Exception) {
        e.printStackTrace()
        Log.i("请求失败",e.message.toString())
        // Any exception from the request is reported with a fixed message.
        errorCallback("请求失败")
    }
}
