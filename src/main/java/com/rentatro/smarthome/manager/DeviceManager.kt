/*
 * Keeps the app's in-memory registry of device templates and devices, and applies live reports to
 * it. loadDeviceData or loadDeviceProperties must run first: they store templates in templateMap,
 * give each device its own Property objects built from its template, index devices by id in
 * deviceMap and by type in deviceTypeMap, and then copy floor and room data from homeManager.
 * updateByMqtt then changes only devices that are already in deviceMap and recomputes each one's
 * alarm flag through checkAlarm. The other helpers read these maps to build display names, icons,
 * sort orders, mode rules and the capped list of recent operation records that is synced with the
 * server.
 */
package com.rentatro.smarthome.manager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.YingshiResponse
import com.rentatro.smarthome.beans.home.OperateRecord
import com.rentatro.smarthome.beans.home.OperateRecordInfo
import com.rentatro.smarthome.beans.mqtt.down.ReportDevice
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.beans.template.Property
import com.rentatro.smarthome.beans.template.Template
import com.rentatro.smarthome.beans.template.TemplateData
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.Util

import java.text.DecimalFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class DeviceManager {
    // 从服务器获得的物模型
    var templateMap = mutableMapOf<String,Template>()
    var templateData: TemplateData? = null
    /**
     * Keyed by device _id. A later load with the same id replaces the stored Device object.
     */
    val deviceMap = mutableMapOf<String, Device>()
    /**
     * Maps each device type to the ids of that type in load order. Devices with a null type are
     * never added.
     */
    val deviceTypeMap = mutableMapOf<String, MutableList<String>>()

    val gson = Gson()

    /**
     * Runs on the Default dispatcher and calls callback on that background thread once all reports
     * are applied. The callback also runs when reportDevices is null.
     */
    fun updateByMqtt(reportDevices: List<ReportDevice>?, callback: () -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            if (reportDevices != null) {
                for (reportDevice in reportDevices) {
                    // Reports for ids that are not in deviceMap are ignored. A report without
                    // connection sets it to 0.
                    deviceMap[reportDevice.deviceId]?.let { device ->
                        device.connection = reportDevice.connection ?: 0
                        // updata default shadow
                        if(reportDevice.properties != null && device.properties != null) {
                            // The loop walks the device's own properties, so report keys that
                            // match no known property name are dropped.
                            device.properties?.forEach {
                                val updatedProperty = it.value
                                if(reportDevice.properties?.get(updatedProperty.name) != null) {
                                    // Types 3 and 4 arrive as JSON arrays and fill valueList with
                                    // strings. Every other type stores its string form in value.
                                    if(updatedProperty.type ==3 || updatedProperty.type == 4) {
                                        val type = object : TypeToken<MutableList<String>>() {}.type
                                        updatedProperty.valueList = gson.fromJson(reportDevice.properties?.get(updatedProperty.name)?.asJsonArray,type) as MutableList<String>
                                    } else {
                                        updatedProperty.value = reportDevice.properties?.get(updatedProperty.name)!!.asString
                                    }
                                }
                                // Every translated property gets its index recomputed, even when
                                // this report left it unchanged. Example: value "2" with translate
                                // values [0, 1, 2] gives index 2, and a value with no matching
                                // entry gives -1.
                                if(updatedProperty.translate!=null){
                                    device.properties  !![it.key]?.let { property ->
                                        property.translateIndex = property.translate!!.indexOfFirst { translate ->
                                            translate.value == property.value.toInt()
                                        }
                                    }
                                }
                            }

                        }

                             // The alarm flag is recomputed after each report from the device's
                             // full property set, not only from the changed values.
                             val hasAlarm = checkAlarm(device)
                        device.hasAlarm = hasAlarm
                    }
                }
            }
            callback()
        }
    }

    /**
     * Suspends in the caller's coroutine. Each camera device triggers its own token request, one
     * after another.
     */
    suspend fun loadDeviceData(data: TemplateData?) {
        val templates = data?.templates
        val deviceList = data?.devices

        // Templates with the same id replace earlier ones. templateMap is not cleared here, so
        // templates from earlier loads remain.
        templates?.forEach {
            templateMap[it.id] = it
        }

        // Even with no device list, floor and room data is still applied to the devices already in
        // deviceMap.
        if (deviceList == null) {
            updateFloorAndRoomInfo()
            return
        }
        deviceList.forEach { device ->

            templateMap[device.templateId]?.let {
                device.type = it.type

                it.properties?.forEach {
                    // Each device gets fresh Property objects, so devices that share a template
                    // never share mutable property state.
                    val property = Property(
                        name = it.name,
                        type = it.type,
                        min = it.min,
                        max = it.max,
                        alarmMin = it.alarmMin,
                        alarmMax = it.alarmMax,
                        access = it.access,
                        isAlarm = it.isAlarm,
                        translate = it.translate
                    )
                    // A new property starts at its min value. translateIndex -1 marks that no
                    // translate entry matches yet.
                    property.value = property.min
                    property.translateIndex = -1
                    if (null == device.properties) {
                        device.properties = mutableMapOf()
                    }
                    // A template property replaces any existing entry with the same name. Entries
                    // whose names the template does not list stay on the device.
                    device.properties!![it.name] = property
                    MyApplication.remindManager.setTypes(property.name)
                }
            }

            deviceMap[device._id] = device
               // The first device of a type creates that type's list, and later devices are
               // appended to it.
               if(device.type != null && deviceTypeMap[device.type]==null)
                   device.type?.let { deviceTypeMap[it]  = mutableListOf(device._id)}
                else
                    device.type?.let { deviceTypeMap[it]?.add(device._id) }

            // On success the response is cached under "yingshi_response" and its token goes to
            // mEZOpenSDK. The literal string "null" counts as no token.
            if (device.type == DeviceConfig.Device_Type.CAMERA.value) {
                try {
                    val homeId = SPUtils[MyApplication.application, "homeId", ""] as String
                    val yingshiResponse = RetrofitFactory.instance.getService(ApiService::class.java).getYingshiAccessToken(homeId)
                    Util.cacheApiData(MyApplication.application,"yingshi_response", yingshiResponse)
                    if (yingshiResponse.status == "success" && yingshiResponse.data.accessToken != null && yingshiResponse.data.accessToken != "null") {
                        MyApplication.mEZOpenSDK.setAccessToken(yingshiResponse.data.accessToken)
                    }
                } catch (e: Exception) {
                    // Any exception during the request falls back to the last cached response and
                    // applies the same token checks to it.
                    val yingshiResponse = Util.loadCacheApiData(MyApplication.application,"yingshi_response", YingshiResponse::class.java)
                    if (yingshiResponse?.status == "success" && yingshiResponse.data.accessToken != null && yingshiResponse.data.accessToken != "null") {
                        MyApplication.mEZOpenSDK.setAccessToken(yingshiResponse.data.accessToken)
                    }
                }
            }
        }
        // This runs after the loop because the room lookups only find devices that are already in
        // deviceMap.
        updateFloorAndRoomInfo()
    }

    /**
     * Same template and device setup as loadDeviceData, but launched on the Default dispatcher.
     * callback runs after the floor and room update on both return paths.
     */
    fun loadDeviceProperties(data: TemplateData, callback: () -> Unit){
        val templates = data.templates
        val deviceList = data.devices
        GlobalScope.launch(Dispatchers.Default) {

            templates?.forEach {
                templateMap[it.id] = it
            }

            if (deviceList == null) {
                updateFloorAndRoomInfo()
                callback()
                return@launch
            }
            deviceList.forEach { device ->

                templateMap[device.templateId]?.let {
                    device.type = it.type

                    it.properties?.forEach {
                        val property = Property(
                            name = it.name,
                            type = it.type,
                            min = it.min,
                            max = it.max,
                            alarmMin = it.alarmMin,
                            alarmMax = it.alarmMax,
                            access = it.access,
                            isAlarm = it.isAlarm,
                            translate = it.translate
                        )
                        property.value = property.min
                        property.translateIndex = -1

                        if (null == device.properties) {
                            device.properties = mutableMapOf()
                        }
                        device.properties!![it.name] = property
                        MyApplication.remindManager.setTypes(property.name)
                    }
                }

                deviceMap[device._id] = device
                if(device.type != null && deviceTypeMap[device.type]==null)
                    device.type?.let { deviceTypeMap[it]  = mutableListOf(device._id)}
                else
                    device.type?.let { deviceTypeMap[it]?.add(device._id) }

                // Unlike loadDeviceData, no response is cached here and there is no fallback, so a
                // failed request leaves the camera without a token and the loading goes on.
                if (device.type == DeviceConfig.Device_Type.CAMERA.value) {
                    try {
                        val userId = SPUtils[MyApplication.application, "userId", ""] as String
                        val token = SPUtils[MyApplication.application, "token", ""] as String
                        val homeId = SPUtils[MyApplication.application, "homeId", ""] as String
                        val yingshiResponse =
                            RetrofitFactory.instance.getService(ApiService::class.java).getYingshiAccessToken(homeId)
                        if (yingshiResponse.status == "success" && yingshiResponse.data.accessToken != null
                            && yingshiResponse.data.accessToken != "null") {
                            MyApplication.mEZOpenSDK.setAccessToken(yingshiResponse.data.accessToken)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            updateFloorAndRoomInfo()
            callback()
        }
    }

    /**
     * 获取楼层房间信息至并加入设备中
     */
    private fun updateFloorAndRoomInfo() {
        // Walks floors, then rooms, then device ids. Ids missing from deviceMap are skipped, and
        // devices listed in no room keep their earlier floor and room values.
        val floors = MyApplication.homeManager.homeData?.floors
        floors?.forEach { floor ->
            val rooms = floor.rooms
            rooms?.forEach { room ->
                val deviceIds = room.devices
                deviceIds?.forEach {
                    deviceMap[it]?.let { device ->
                        device.floorId = floor.floorIndex
                        device.floorName = floor.name
                        device.roomId = room._id
                        device.roomName = room.name
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any of the five alarm-named properties has the integer value 1. For
     * water_process devices, each other property triggers the same CF, RO and CB check.
     */
    fun checkAlarm(device: Device): Boolean {
        device.properties?.forEach {
            if (it.value.name == "alarm" || it.value.name == "batteryAlarm" || it.value.name == "coAlarm" || it.value.name == "waterLeakAlarm" || it.value.name == "gasAlarm") {
                if (it.value.value.toInt() == 1) {
                    return true
                }
            } else if (device.type == DeviceConfig.Device_Type.WATER_PROCESS.value) {
                // A filter counts as alarming when it scales to 0, for example "0.003" gives 0. A
                // missing or negative value gives -1 and raises no alarm.
                if (waterProcessValueToInt(device.properties?.get("CF")?.value?.toFloatOrNull()) == 0) {
                    return true
                } else if (waterProcessValueToInt(device.properties?.get("RO")?.value?.toFloatOrNull()) == 0) {
                    return true
                } else if (waterProcessValueToInt(device.properties?.get("CB")?.value?.toFloatOrNull()) == 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Rounds to two decimals with DecimalFormat and scales by 100. For example 0.456 formats to
     * "0.46" and returns 46. Null or negative input returns -1.
     */
    fun waterProcessValueToInt(value: Float?): Int {
        if (value == null || value < 0) {
            return -1
        } else {
            return (DecimalFormat("##0.00").format(value).toFloat()*100).toInt()
        }
    }
    /**
     * Looks the label up in the template, not the device. When no entry matches or it has no zh_CN
     * label, the value's own string is returned, which is "null" for a null value.
     */
    fun getTranslateNameByProperty(templateId:String, propName:String, value: Int?):String?{
     val properties=   templateMap[templateId]?.properties
     val translate=    properties?.find { it.name==propName }?.translate
        return   translate?.find { it.value==value }?.zh_CN ?:value.toString()
    }
    /**
     * Returns true when proName is not in the disable list of the chosen translate entry, and also
     * when the property has no translate or no disable list. translateIndex must be a valid index
     * whenever translate is present.
     */
    fun getDisableFromModeProperty(property: Property,translateIndex: Int,proName:String):Boolean{
       val disable = property.translate?.get(translateIndex)?.disable?.find { proName==it }
        return disable==null
    }

    /**
     * Bands are: up to 50, 51 to 100, and above 100. For example 75 falls in the middle band.
     */
    fun getQuality(value: Int): String? {
        return if(value <= 50) {
            "优"
        } else if(51 <= value && value <= 100) {
            "良"
        } else if(value > 100) {
            "差"
        } else null
    }

    /**
     * Uses the same bands as getQuality, so a value's color always matches its label.
     */
    fun getQualityColor(value: Int): Int? {
        return if(value <= 50) {
            R.color.green_54CE65
        } else if(51 <= value && value <= 100) {
            R.color.red_F28B38
        } else if(value > 100) {
            R.color.red_C36565
        } else null
    }

    /**
     * Returns "operate" only when the device has operate and lacks position. Every other curtain,
     * including one with neither property, gets "position". Both results match the curtain_
     * suffixes in deviceTypeImgs.
     */
    fun getCurtainType(device: Device): String? {
        if(device.type != DeviceConfig.Device_Type.CURTAIN.value) {
            return null
        } else {
            val operate = device.properties?.get("operate")
            val position = device.properties?.get("position")
            if(operate != null && position == null) {
                return "operate"
            } else {
                return "position"
            }
        }
    }

    /**
     * Checks, in order: a gas-keyed property with a value, a water-keyed property, then an
     * "airsense" ability. A null device or one that matches none of these falls back to the zigbee
     * sensor type.
     */
    fun getSensorType(device: Device?): String {
        var value: String? = ""
        value = device?.properties?.get(DeviceConfig.Device_Type.SENSOR_GAS.value)?.value
        if(value != null) return DeviceConfig.Device_Type.SENSOR_GAS.value
        value = device?.properties?.get(DeviceConfig.Device_Type.SENSOR_WATER.value)?.value
        if(value != null) return DeviceConfig.Device_Type.SENSOR_WATER.value
        device?.abilities?.let {
            if(device.abilities!!.contains("airsense")) {
                return "airsense"
            }
        }
        return DeviceConfig.Device_Type.ZIGBEE_SENSOR.value
    }

    /**
     * Maps type keys to display labels.
     */
    val deviceType2Name = mutableMapOf(
        Pair("air_cond", "空调"),
        Pair("floor_heat", "地暖"),
        Pair("fresh_air", "新风"),
        Pair("dehumidifier", "除湿机"),
        Pair("air_humidifier", "加湿器"),
        Pair("zigbee_gateway", "网关"),
        Pair("sensor", "传感器"),
        Pair("misc_device", "MISC"),
        Pair("camera", "摄像头"),
        Pair("lock", "锁"),
        Pair("water_process", "水处理"),
        Pair("curtain", "窗帘"),
        Pair("speaker", "背景音乐"),
        Pair("security", "安防"),
        Pair("bulb", "照明"),
        Pair("miscellaneous", "其他")
        )

    /**
     * Icon keys are type names, plus combined keys such as sensor_airsense and the curtain_
     * variants.
     */
    val deviceTypeImgs = mutableMapOf(
        Pair("air_cond", R.drawable.icon_device_air_cond),
        Pair("floor_heat", R.drawable.icon_device_floor_heat),
        Pair("fresh_air", R.drawable.icon_device_fresh_air),
        Pair("speaker", R.drawable.icon_device_musci),
        Pair("sensor", R.drawable.icon_device_sensor),
        Pair("sensor_airsense", R.drawable.icon_device_airsensor),
        Pair("bulb", R.drawable.icon_device_bulb),
        Pair("curtain_position", R.drawable.icon_device_curtain_position),
        Pair("curtain_operate", R.drawable.icon_device_curtain_operate),
        Pair("dehumidifier", R.drawable.icon_device_dehumidifier),
        Pair("air_humidifier", R.drawable.icon_device_air_humidifier),
        Pair("miscellaneous", R.drawable.home_device_other),
        Pair("water_process", R.drawable.home_device_other)
    )

    /**
     * Labels for control properties. getPropertyName returns null for names not listed here.
     */
    val propertyMap = mutableMapOf(
        Pair("switch", "开关"),
        Pair("speed", "风速"),
        Pair("mode", "模式"),
        Pair("setTemp", "温度"),
        Pair("setProt", "低温保护"),
        Pair("position", "开合度"),
        Pair("color","颜色"),
        Pair("mute", "静音"),
        Pair("play", "播放设置"),
        Pair("guard", "布防设置")
    )

    fun getPropertyName(property: String): String? {
        return propertyMap[property]
    }

    /**
     * Resolved from string resources when DeviceManager is constructed, so
     * MyApplication.application must already be set by then.
     */
    val waterProcessPropertyNameMap = mutableMapOf(
        Pair("CF", MyApplication.application.getString(R.string.cbpa)),
        Pair("RO", MyApplication.application.getString(R.string.ro)),
        Pair("CB", MyApplication.application.getString(R.string.cb))
    )

    /**
     * Used by filterRoomDevice to decide which device types count as room devices.
     */
    private val roomDeviceTypeNames = mutableListOf(
        DeviceConfig.Device_Type.AIR_COND.value,
        DeviceConfig.Device_Type.FLOOR_HEAT.value,
        DeviceConfig.Device_Type.FRESH_AIR.value,
        DeviceConfig.Device_Type.DEHUMIDIFIER.value,
        DeviceConfig.Device_Type.AIR_HUMIDIFIER.value,
        DeviceConfig.Device_Type.ZIGBEE_SENSOR.value,
        DeviceConfig.Device_Type.WATER_PROCESS.value,
        DeviceConfig.Device_Type.CURTAIN.value,
        DeviceConfig.Device_Type.BULB.value,
        DeviceConfig.Device_Type.SPEAKER.value,
        DeviceConfig.Device_Type.MISCELLANEOUS.value)

    /**
     * Buckets are read in the map's insertion order: zigbee sensors with an unhandled alarm first,
     * then the listed types, then any other type in the order it first appears. Example: [bulb1,
     * sensorA with an alarm, ac1] returns sensorA, ac1, bulb1.
     */
    fun sortDevice(deviceIdList: List<String>): MutableList<Device> {
        val sortedDeviceList = mutableMapOf<String, MutableList<Device>>(
            DeviceConfig.Device_Type.ZIGBEE_SENSOR.value + "_hasAlarm" to mutableListOf(),
            DeviceConfig.Device_Type.AIR_COND.value to mutableListOf(),
            DeviceConfig.Device_Type.FRESH_AIR.value to mutableListOf(),
            DeviceConfig.Device_Type.FLOOR_HEAT.value to mutableListOf(),
            DeviceConfig.Device_Type.CURTAIN.value to mutableListOf(),
            DeviceConfig.Device_Type.BULB.value to mutableListOf(),
            DeviceConfig.Device_Type.DEHUMIDIFIER.value to mutableListOf(),
            DeviceConfig.Device_Type.AIR_HUMIDIFIER.value to mutableListOf(),
            DeviceConfig.Device_Type.SPEAKER.value to mutableListOf(),
            DeviceConfig.Device_Type.ZIGBEE_SENSOR.value to mutableListOf())
        val rtnList = mutableListOf<Device>()
        for(deviceId in deviceIdList) {
            // Ids not in deviceMap are dropped. Inside a bucket, devices keep their input order.
            deviceMap[deviceId]?.let { device ->
                if (device.type == DeviceConfig.Device_Type.ZIGBEE_SENSOR.value &&
                    MyApplication.alarmManager.checkDeviceUnhandledAlarm(deviceId))
                    sortedDeviceList[DeviceConfig.Device_Type.ZIGBEE_SENSOR.value + "_hasAlarm"]?.add(device)
                else {
                    // For a null type the new list is never stored, so that device does not appear
                    // in the result.
                    var list = sortedDeviceList[device.type] ?: mutableListOf()
                    list.add(device)
                    device.type?.let { sortedDeviceList[it] = list }
                }
            }
        }
        for(entry in sortedDeviceList) {
            for(item in entry.value) {
                rtnList.add(item)
            }
        }
        return rtnList
    }

    /**
     * Stores the password under "__yingshi" as {"password": ...} and replaces any earlier object
     * there. An id not in deviceMap changes nothing.
     */
    fun updateDeviceSetting(deviceId: String, password: String) {
        if(deviceMap[deviceId]?.settings == null) deviceMap[deviceId]?.settings = JsonObject()
        deviceMap[deviceId]?.settings?.get("__yingshi")?.let { deviceMap[deviceId]?.settings?.remove("__yingshi") }
        val data = JsonObject()
        data.addProperty("password", password)
        deviceMap[deviceId]?.settings?.add("__yingshi", data)
    }

    /**
     * Reads the MyApplication.deviceManager instance's maps. Fresh-air results: shinuo with model
     * tx1-tx gives "shn_no_pm2dot5", other shinuo models give "shn_pm2dot5", broan gives "broan",
     * and anything else gives "shn_no_pm2dot5". Other devices return their type, or "" when it is
     * null.
     */
    fun freshAirType(deviceId: String): String {
        val device = MyApplication.deviceManager.deviceMap[deviceId]
        val template = MyApplication.deviceManager.templateMap[device?.templateId]
        val factory = template?.factory
        val model = template?.model
        return if(device?.type == "fresh_air") {
            if(factory == "shinuo") {
                if(model == "tx1-tx") {
                    "shn_no_pm2dot5"
                } else {
                    "shn_pm2dot5"
                }
            } else if(factory == "broan"){
                "broan"
            } else {
                "shn_no_pm2dot5"
            }
        } else {
            device?.type ?: ""
        }
    }

    /**
     * Ordered newest first. Local edits keep it at recentOperateRecordNum entries or fewer.
     */
    var recentOperateRecordList: MutableList<OperateRecord> = mutableListOf()
    val recentOperateRecordNum = 6
    /**
     * A record whose recordId is already present moves to the front as the new object. Otherwise
     * it is put in front, and with 6 entries already the oldest is dropped first.
     */
    fun addRecentOperateRecord(operateRecord: OperateRecord) {
        val record = recentOperateRecordList.find { it.recordId == operateRecord.recordId }
        if(record != null) {
            recentOperateRecordList.remove(record)
            recentOperateRecordList.add(0, operateRecord)
        } else {
            if(recentOperateRecordList.size < recentOperateRecordNum) {
                recentOperateRecordList.add(0, operateRecord)
            } else {
                recentOperateRecordList.removeAt(recentOperateRecordList.size - 1)
                recentOperateRecordList.add(0, operateRecord)
            }
        }

        // 通知更新最近记录
        EventBus.getDefault().post(MessageWrap.getInstance("update_record"))

        // The whole local list is uploaded. On success it is replaced by the server's list, cut to
        // its first 6 entries, and this reassignment happens on the IO thread. A failed request
        // keeps the local list.
        val uploadList = recentOperateRecordList.toMutableList()
        // The request sends the copy made above, so records added while it runs are left out of
        // this upload.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitFactory.instance.getService(ApiService::class.java).addRecord(OperateRecordInfo(uploadList))
                val status = response.get("status")
                // If the upload does not report success, the refresh is skipped and the local list
                // stays as it is.
                if(status.asString != "success") return@launch
                val refreshRecordList = RetrofitFactory.instance.getService(ApiService::class.java).getOperateRecord()
                if(refreshRecordList.status == "success") {
                    refreshRecordList.data.res?.sorts?.let {
                        if (it.size > 6)
                            MyApplication.deviceManager.recentOperateRecordList = it.subList(0, 6)
                        else MyApplication.deviceManager.recentOperateRecordList = it
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Keeps ids whose device type is in roomDeviceTypeNames, in input order. A null list returns
     * an empty list, and unknown ids are dropped because a null type never matches.
     */
    fun filterRoomDevice(deviceIds: List<String>?): List<String> {
        val filteredIds = mutableListOf<String>()
        deviceIds?.forEach {
            val device = MyApplication.deviceManager.deviceMap[it]
            if(roomDeviceTypeNames.contains(device?.type)) {
                filteredIds.add(it)
            }
        }

        return filteredIds
    }

    /**
     * 发送操作命令（如 curtain_open、curtain_close、curtain_stop）：取设备 "operate" 属性翻译中该 key 的值，
     * 以 "operate" 发送；success 作为 publishSingleCmd 的回调。设备没有该 key 时不发送，直接执行 success。
     */
    fun sendOperateCmd(operate: String, device: Device, success: () -> Unit) {
        val value = device.properties?.get("operate")?.translate?.find { it.key == operate }?.value
        if (value == null) {
            success()
            return
        }
        // A null type is sent as "". When mqttService is null nothing is published, and success is
        // not called.
        MyApplication.mqttService?.publishSingleCmd(device.type ?: "", device, "operate", value, callback = success)
    }

    /**
     * Empties the registry and the recent records. templateData and the label and icon maps are
     * left as they are.
     */
    fun clear() {
        deviceMap.clear()
        templateMap.clear()
        deviceTypeMap.clear()
        recentOperateRecordList.clear()
    }
}
