/*
 * Fetches one lock's unlock records over the network and hands the outcome to the caller through
 * two callbacks. Each call starts its own request.
 */
package com.rentatro.smarthome.safe

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.beans.safe.LockRecord
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import kotlinx.coroutines.launch

class OpenLockHistoryViewModel : ViewModel() {

    fun getLockRecord(
        userId: String,
        token: String,
        homeId: String,
        deviceId: String,
        successCallback: (List<LockRecord>) -> Unit,
        errorCallback: (String) -> Unit
    ) {
         // viewModelScope runs on the main dispatcher, so both callbacks run on the main thread
         // and can update views; the request is cancelled once the ViewModel is cleared.
         viewModelScope.launch {
            try {
                val apiService =
                    RetrofitFactory.instance.getService(ApiService::class.java)
                // The service takes its arguments in a different order from this method: home,
                // device, user, then token.
                val resultBean =
                    apiService.getLockRecord(
                        homeId,
                        deviceId,
                        userId,
                        token
                    )
                // Only the exact status "success" delivers data; any other status reports a fixed
                // failure message.
                if (resultBean.status == "success") {
                    successCallback.invoke(resultBean.data)

                } else {
                    errorCallback.invoke("获取开锁记录失败")
                }
            } catch (e: Exception) {
                // Any exception from the service or the call is reported with its message; a null
                // message arrives as the text "null".
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback.invoke(e.message.toString())
            }
        }

    }

}
