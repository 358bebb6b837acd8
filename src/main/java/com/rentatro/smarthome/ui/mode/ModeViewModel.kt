/*
 * Loads a home's modes from the server and exposes them to the UI through LiveData, split into
 * manual and automatic lists. getModeList fills the shared mode manager on MyApplication before
 * publishing, so the two list getters read whatever the manager last held and belong after a
 * successful load. Failures arrive as a Response carrying an ErrorResponse, not as thrown
 * exceptions.
 */
package com.rentatro.smarthome.ui.mode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.SceneIconResponse
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.data.Response
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.launch

class ModeViewModel : ViewModel() {

    /**
     * Holds either the mode list or an error; this class never sets both at once.
     */
    private val modesData = MutableLiveData<Response<List<Mode>>>()
    private var manualModeListData = MutableLiveData<List<Mode>>()
    private var autoModeListData = MutableLiveData<List<Mode>>()

    fun getModesData(): MutableLiveData<Response<List<Mode>>> {
        return modesData
    }

    fun getModeList(homeId: String) {
        viewModelScope.launch {
            try {
                val modeResponse =
                    RetrofitFactory.instance.getService(ApiService::class.java)
                        .getModes(homeId)
                // Any status other than exactly "success" publishes an error and leaves the mode
                // manager untouched.
                if (modeResponse.status != "success") {
                    getModesData().value = Response(
                        null,
                        ErrorResponse("获取模式失败")
                    )
                    return@launch
                }
                // Scene icons are only fetched once and cached in the mode manager
                if (MyApplication.modeManager.modeIconList.size == 0) {
                    val sceneIconResponse: SceneIconResponse =
                        RetrofitFactory.instance.getService(ApiService::class.java)
                            .getSceneIcons()
                    // A failed icon request is ignored: the list stays empty, so the next load
                    // retries, and modes are still published.
                    if (sceneIconResponse.status == "success") {
                        MyApplication.modeManager.modeIconList = sceneIconResponse.data.res
                    }
                }
                // Must run before publishing, because the value sent is the manager's modeList,
                // not the raw server list.
                MyApplication.modeManager.initData(modeResponse.data.res)
                getModesData().value = Response(MyApplication.modeManager.modeList)
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", "${e.message}")
                // Network or parsing exceptions publish an error wrapping the exception, with an
                // empty message.
                getModesData().value = Response(null, ErrorResponse("", e))
            }
        }
    }

    fun getManualModeList(): LiveData<List<Mode>> {
        // A one-time snapshot; later manager changes do not reach this LiveData until the getter
        // is called again.
        manualModeListData.value =
            MyApplication.modeManager.modeList.filter { it.runType == "manual" }.toMutableList()
        return manualModeListData
    }

    fun getAutoModeList(): LiveData<List<Mode>> {
        // Any runType other than exactly "manual", including unknown ones, lands here, so both
        // lists together hold each mode once.
        autoModeListData.value =
            MyApplication.modeManager.modeList.filter { it.runType != "manual" }
                .toMutableList()
        return autoModeListData
    }


    fun editCustomScene(
        sceneEditInfo: ModeEditInfo,
        userId: String,
        token: String,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        // Only exceptions reach errorCallback, invoked on the main thread by viewModelScope;
        // success is not signalled.
        viewModelScope.launch {
            try {
                val jsonObject = RetrofitFactory.instance.getService(ApiService::class.java)
                    .editCustomScene(sceneEditInfo._id!!, sceneEditInfo, userId, token)
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", "${e.message}")
                errorCallback.invoke(ErrorResponse("", e))
            }
        }
    }


}
