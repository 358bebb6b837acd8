/*
 * Loads the floor list from ApiService in a coroutine on viewModelScope and reports the outcome
 * through one of two callbacks, so a request still running is cancelled when the ViewModel is
 * cleared.
 */
package com.rentatro.smarthome.floorlist

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.floorlist.FloorResponse
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class FloorViewModel: ViewModel() {

    fun getFloors(
        userId: String,
        token: String,
        successCallback: ((FloorResponse) -> Unit),
        errorCallback: ((String) -> Unit)
    ) {
        viewModelScope.launch {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val floorResponse = service.getFloors()
                successCallback(floorResponse)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

}
