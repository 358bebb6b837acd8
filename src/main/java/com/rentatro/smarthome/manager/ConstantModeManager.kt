/*
 * Holds the outdoor environment readings fetched from the server, a map of indoor readings by
 * string key, and tables that map property keys to string resource ids for display names and
 * units. getOutDoorEnvData fills outdoorData in the background. getYValRange then combines one
 * property's indoor readings with the stored outdoor readings into a min/max Range. Outdoor values
 * only count once a fetch has succeeded. clear resets both data holders for reuse.
 */
package com.rentatro.smarthome.manager

import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.constantsys.EnvData
import com.rentatro.smarthome.beans.constantsys.Range
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ConstantModeManager {
    var outdoorData: EnvData? = null
    /**
     * Keyed by string; nothing here fills it, and only clear empties it.
     */
    var indoorDataMap = mutableMapOf<String, EnvData>()
    /**
     * These three keys are the only ones getYValRange handles; "TDSOUT" has a name and unit but no
     * range branch, so it gets null.
     */
    val propertyCategory = mutableListOf("temperature","humidity", "co2")
    val propertyNames = mutableMapOf(
        "temperature" to R.string.temperature,
        "humidity" to R.string.humidity,
        "co2" to R.string.co2_zh,
        "TDSOUT" to R.string.purified_water2
    )
    val propertyUnits = mutableMapOf(
        "temperature" to R.string.temp_unit,
        "humidity" to R.string.humidity_unit,
        "co2" to R.string.co2_unit,
        "TDSOUT" to R.string.tds_unit
    )

    companion object{
        const val OUT_DOOR_ENV_UPDATE = "outdoor_env_update"
    }


    /**
     * Runs in GlobalScope on the IO dispatcher, so both callbacks fire on a background thread and
     * callers must switch threads before touching UI. outdoorData is replaced only on a "success"
     * status, so a failed fetch keeps the previous value. Both failure paths pass an empty
     * message.
     */
    fun getOutDoorEnvData(userId: String, token: String, successCallBack: () -> Unit, errorCallback: (errMsg: String) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                service.getOutDoorEnv(userId, token).let {
                    if (it.status == "success") {
                        outdoorData = it.data
                        successCallBack()
                    } else {
                        errorCallback("")
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                LogUtil.error("ConstantModeManager", "get outdoor env fail", exception)
                errorCallback("")
            }
        }
    }


    /**
     * Example: indoor [22, 25] and outdoor [19] seed min and max to 22, then reach max 25 and min
     * 19, giving Range(25, 19); Range takes max first.
     */
    fun getYValRange(
        type: String,
        indoorData: EnvData?
    ): Range? {
        // These defaults survive only when no indoor values exist. Indoor null and outdoor [19]
        // then give Range(19, 0), because the outdoor values widen from 0..1.
        var min = 0F
        var max = 1F

        when (type) {
            "temperature" -> {
                indoorData?.temperature?.forEachIndexed { index, property ->
                    // The first indoor value seeds the range
                    if (index == 0) {
                        max = property.value.toFloat()
                        min = property.value.toFloat()
                    }
                    if (property.value.toFloat() > max) max = property.value.toFloat()
                    if (property.value.toFloat() < min) min = property.value.toFloat()
                }
                // Outdoor values never seed the range; they only stretch the bounds already set by
                // indoor data or the defaults.
                outdoorData?.temperature?.forEach {
                    if (it.value.toFloat() > max) max = it.value.toFloat()
                    if (it.value.toFloat() < min) min = it.value.toFloat()
                }
                return Range(max, min)
            }

            "humidity" -> {
                indoorData?.humidity?.forEachIndexed { index, property ->
                    if (index == 0) {
                        max = property.value.toFloat()
                        min = property.value.toFloat()
                    }
                    if (property.value.toFloat() > max) max = property.value.toFloat()
                    if (property.value.toFloat() < min) min = property.value.toFloat()
                }
                outdoorData?.humidity?.forEach {
                    if (it.value.toFloat() > max) max = it.value.toFloat()
                    if (it.value.toFloat() < min) min = it.value.toFloat()
                }
                return Range(max, min)
            }

            "co2" -> {
                indoorData?.co2?.forEachIndexed { index, property ->
                    if (index == 0) {
                        max = property.value.toFloat()
                        min = property.value.toFloat()
                    }
                    if (property.value.toFloat() > max) max = property.value.toFloat()
                    if (property.value.toFloat() < min) min = property.value.toFloat()
                }
                outdoorData?.co2?.forEach {
                    if (it.value.toFloat() > max) max = it.value.toFloat()
                    if (it.value.toFloat() < min) min = it.value.toFloat()
                }
                return Range(max, min)
            }

            else -> {
                return null
            }
        }

    }


    /**
     * Clears the map in place and drops the outdoor data, so the next range uses only fresh
     * fetches.
     */
    fun clear() {
        indoorDataMap.clear()
        outdoorData = null
    }
}
