/*
 * Loads the floor list from the API and lets callers edit their room list, reporting results
 * through callbacks instead of return values. A successful floor fetch is cached under
 * "floor_response" and written to the shared home manager before the success callback runs. If the
 * fetch throws, the cached copy is used instead, and the error callback fires only when no cache
 * can be loaded. Both methods launch in viewModelScope, so their work is cancelled when the
 * ViewModel is cleared.
 */
package com.rentatro.smarthome.floor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.floorlist.FloorResponse
import com.rentatro.smarthome.beans.home.MyRoomInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.Util
import kotlinx.coroutines.launch

class FloorListViewModel : ViewModel() {
    fun getFloors(
        successCallback: (FloorResponse) -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {

        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                val result = apiService.getFloors()

                // Caching each successful response keeps the fallback below in step with the
                // latest floor data the server returned.
                Util.cacheApiData(MyApplication.application, "floor_response", result)

                // The shared floor list is set before the callback so code reacting to success
                // already sees the new floors.
                MyApplication.homeManager.floorList = result.data.res

                successCallback(result)

            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())

                // Fall back to the cached floor list when the request fails
                var loadObj: FloorResponse? =
                    Util.loadCacheApiData(
                        MyApplication.application,
                        "floor_response",
                        FloorResponse::class.java
                    )
                // A null result means no cached response could be loaded, so the original request
                // failure is reported instead.
                if (loadObj != null) {
                    MyApplication.homeManager.floorList = loadObj!!.data.res
                    successCallback(loadObj)
                } else {
                    errorCallback(ErrorResponse("", e))
                }

            }
        }
    }

    fun editMyRoom(
        userId: String,
        token: String,
        successCallback: () -> Unit,
        errorCallback: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // The body sent is built from the home manager's current room list, so callers
                // must update that list before calling.
                val result = apiService.editMyRoom(MyRoomInfo(MyApplication.homeManager.myRoomList))

                // A non-object reply makes this cast throw, and a missing "status" field makes
                // asString fail; both end in the catch block and reach the error callback.
                val successElement: JsonElement = (result as JsonObject).get(
                    "status"
                )

                if (successElement.asString == "success") {
                    successCallback()
                } else {
                    errorCallback(ErrorResponse("编辑房间失败"))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())

                errorCallback(ErrorResponse("", e))
            }
        }
    }

}
