/*
 * Sends mode and scene requests through the Retrofit ApiService and reports each outcome to the
 * caller through callbacks. Each public method starts one coroutine in viewModelScope, so pending
 * requests are cancelled when the ViewModel is cleared. getModeList also loads the returned modes
 * into the shared MyApplication.modeManager. The other methods only read the response's "status"
 * field. The ViewModel keeps no state of its own between calls.
 */
package com.rentatro.smarthome.mode

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.mode.ModeResponse
import com.rentatro.smarthome.beans.mode.server.SceneSortInfo
import com.rentatro.smarthome.beans.mode.server.ShareEditInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ModeManageViewModel : ViewModel() {

    /**
     * Only homeId is sent with the request, and successCallback fires only after modeManager holds
     * the new list.
     */
    fun getModeList(
        userId: String,
        token: String,
        homeId: String,
        successCallback: () -> Unit,
        errorCallback: (response: ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {//创建协程
            try {
                val response: ModeResponse = RetrofitFactory.instance.getService(ApiService::class.java)
                    .getModes( homeId)

                if (response.status == "success") {
                    // initData runs off the main thread on the Default dispatcher so that filling
                    // the shared manager does not block the UI.
                    withContext(Dispatchers.Default) {
                        MyApplication.modeManager.initData(response.data.res)
                        // Switches back to Main so the callback can touch views, and only once
                        // initData has returned.
                        withContext(Dispatchers.Main) {
                            successCallback()
                        }
                    }
                } else {
                    // A non-"success" status gives a fixed message with no exception, while the
                    // catch below gives an empty message with the exception attached.
                    errorCallback.invoke(ErrorResponse("获取模式失败"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
                errorCallback.invoke(ErrorResponse("", e))
            }
        }
    }

    fun setShare(
        shareEditInfo: ShareEditInfo, userId: String, token: String,
        successCallback: () -> Unit,
        errorCallback: (response: ErrorResponse) -> Unit,
    ) {//设置共享

        viewModelScope.launch {//创建协程
            try {
                val response = RetrofitFactory.instance.getService(ApiService::class.java)
                    .setShare(shareEditInfo, userId, token)


                val status = response.get("status")
                // Any status value other than the exact string "success", including a different
                // letter case, is reported as a failure.
                if (status.asString == "success") {
                    successCallback()
                } else {
                    errorCallback.invoke(ErrorResponse("设置共享失败"))
                }


            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback.invoke(ErrorResponse("", e))

            }

        }

    }

    /**
     * There is no success callback, so a caller learns only of failures.
     */
    fun deleteSceneMode(userId: String, token: String, modeId: String, errorCallback: (msg: String) -> Unit) {//删除场景模式

        viewModelScope.launch {//创建协程
            try {


                val response = RetrofitFactory.instance.getService(ApiService::class.java)
                    .deleteMode(modeId, userId, token)
                if (response.get("status").asString != "success") {
                    // Passes the whole response in string form, not a single message field.
                    errorCallback.invoke(response.toString())
                }


            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                // If the exception has no message, this passes the text "null", because toString
                // on a null String returns "null".
                errorCallback.invoke(e.message.toString())
            }

        }


    }
    fun sort(
        sceneSortInfo: SceneSortInfo,
        userId: String,
        token: String, successCallback: () -> Unit,
        errorCallback: (response: ErrorResponse) -> Unit,
    ) {//场景排序

        viewModelScope.launch {//创建协程
            try {


                val response = RetrofitFactory.instance.getService(ApiService::class.java)
                    .sort(sceneSortInfo, userId, token)

                val status = response.get("status")

                // Same status check as in setShare, and the callbacks run on the coroutine's own
                // dispatcher.
                if (status.asString == "success") {

                    successCallback()


                } else {
                    errorCallback.invoke(ErrorResponse("排序失败"))

                }


            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback.invoke(ErrorResponse("", e))
            }

        }


    }

}
