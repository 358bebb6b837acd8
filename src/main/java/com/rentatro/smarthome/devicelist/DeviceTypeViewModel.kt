/*
 * Fetches a user's device groups from the backend through Retrofit and passes back only the groups
 * whose type is known, in a fixed order. getDevices runs the request in viewModelScope and reports
 * failures as the exception message. On success it hands the results to filterAndSort, which
 * orders them on a background dispatcher before calling the success callback.
 */
package com.rentatro.smarthome.devicelist

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.devicelist.DevicesData
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class DeviceTypeViewModel : ViewModel() {
    // 设备类型和设备名字的对照
    private val deviceTypeNames = mutableMapOf(
        "air_cond" to R.string.air_cond,
        "fresh_air" to R.string.fresh_air,
        "floor_heat" to R.string.floor_heat,
        "bulb" to R.string.bulb,
        "curtain" to R.string.curtain,
        "dehumidifier" to R.string.dehumidifier,
        "speaker" to R.string.speaker,
        "sensor" to R.string.sensor,
        "miscellaneous" to R.string.miscellaneous
    )

    fun getDevices(
        userId: String,
        token: String,
        successCallback: (List<DevicesData>) -> Unit,
        errorCallback: (String) -> Unit
    ) {
        viewModelScope.launch {

            try {
                val service = RetrofitFactory.instance
                    .getService(ApiService::class.java)
                val response = service.getDevices(userId, token)
                //这里处理返回的数据 response 可以直接用
                filterAndSort(response.data.res, successCallback)
            } catch (e: Exception) {
                // Cancellation is rethrown so that a cleared ViewModel's cancelled request is not
                // reported through errorCallback.
                if (e is CancellationException) throw e
                e.printStackTrace()
                //请求失败的处理
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }

        }
    }

    private fun filterAndSort(
        res: List<DevicesData>,
        callback: (List<DevicesData>) -> Unit
    ) {
        // The callback runs on a Dispatchers.Default thread, not the main thread.
        viewModelScope.launch(Dispatchers.Default) {
            val list = mutableListOf<DevicesData>()
            for (entry in deviceTypeNames) {
                // Example: res types [bulb, air_cond, other] give [air_cond, bulb]. For a repeated
                // type, only the first match is kept.
                val data = res.find { it.type == entry.key }
                data?.let {
                    list.add(it)
                }
            }
            // Skips the callback if the scope was cancelled during filtering.
            ensureActive()
            callback(list)
        }
    }
}
