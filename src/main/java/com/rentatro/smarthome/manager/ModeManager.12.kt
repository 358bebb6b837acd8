package com.rentatro.smarthome.manager

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.mode.DeviceCategory
import com.rentatro.smarthome.beans.mode.DeviceWithCheckedStatus
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.RoomDetail
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.beans.template.Property
import com.rentatro.smarthome.config.DeviceConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// This file is one excerpt of the class ModeManager. It holds the device filtering
// for the mode screens, the default property transformation, and the mode state reset.
// Members declared in other parts of the class that this part uses:
//   val area: ModeArea?
//   val modeDeviceInfoList: List<ModeDeviceInfo>
class ModeManager {

    //住家模式
    private var homeMode1 : Mode? = null
    private var homeMode2: Mode? = null

    private var modeMap = mutableMapOf<String, Mode>()
    private var modeList = mutableListOf<Mode>()

    //手动模式
    private var manualModeIdList = mutableListOf<String>()
    //默认模式
    private var autoModeIdList = mutableListOf<String>()

    private val parse = JsonParser()

    //默认属性字段
    private val deviceDefaultPropertyNames by lazy {
        arrayOf(
            "operate",
            "switch",
            "mode",
            "speed",
            "position",
            "setTemp"
        )
    }

    //属性状态类型
    val inputDeviceStateTypes: Map<String, Int> = mapOf()
    //设备分类
    val deviceTypeNames: Map<String, Int> = mapOf()
    //房间内显示的设备分类
    val deviceTypeInRoomSelect: Map<String, Int> = mapOf()

    fun filterDevice(callback: (List<DeviceCategory>) -> Unit){
        GlobalScope.launch(Dispatchers.Default) {
            // The area is read once so the whole pass uses the same value.
            val area = area
            val deviceList = mutableListOf<DeviceCategory>()
            val homeDataQuery = MyApplication.homeManager.getHomeData()
            // A null area, or one without all set and without this floor's entry, skips every
            // floor, so the callback then gets an empty list.
            homeDataQuery?.floors?.forEach { floor ->
                if(area?.all != true &&
                    area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() } == null){
                    //如果模式的areas 没有该楼层
                    return@forEach
                }

                val roomCategories = mutableListOf<RoomDetail>()

                floor.rooms?.forEach { room ->
                    if(area?.all != true && area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.all != true){
                        //如果有all 可以不管floor 如果没有all 要判断roomIds 是否包含
                        val floorSelectInfo = area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }
                        val roomIds = floorSelectInfo?.roomIds
                        // Without an all flag on the area or the floor entry, a room is kept only
                        // when that floor entry lists its id.
                        if(floorSelectInfo == null || roomIds == null || !roomIds.contains(room._id)){
                            return@forEach
                        }
                    }
                    val devices = mutableListOf<DeviceWithCheckedStatus>()
                    room.devices?.forEach { deviceId ->
                        val device = MyApplication.deviceManager.deviceMap[deviceId]
                        if(device != null && deviceTypeInRoomSelect.containsKey(device.type)){
                            val modeDeviceInfo = modeDeviceInfoList.find {
                                it.deviceId == deviceId
                            }
                            // Devices already in the mode start checked with their saved settings;
                            // others start unchecked with no properties.
                            if(modeDeviceInfo != null){
                                devices.add(DeviceWithCheckedStatus(true,modeDeviceInfo))
                            }else{
                                devices.add(DeviceWithCheckedStatus(false,ModeDeviceInfo(deviceId, mutableListOf())))
                            }
                        }
                    }
                    // Rooms without a matching device, and floors without such rooms, are left
                    // out, so no empty category is shown.
                    if(devices.size > 0){
                        roomCategories.add(RoomDetail(room.name,devices))
                    }
                }
                if(roomCategories.size > 0){
                    deviceList.add(DeviceCategory(floor.name,roomCategories))
                }
            }

            // The callback runs on a Dispatchers.Default thread, not the main thread, so callers
            // must switch threads before touching views.
            callback.invoke(deviceList)
        }
    }

    private fun getDeviceDefaultProperties(device: Device): List<JsonObject> {
        val defaultProperties = mutableListOf<JsonObject>()
        val hasPostion = device.properties?.get("position") != null
        // Only a curtain that has no position property keeps its operate property; for every other
        // device operate is dropped.
        val isDefaultAdd = device.type == DeviceConfig.Device_Type.CURTAIN.value && !(hasPostion)
        device.properties?.forEach{
            transformProperty(it.value,isDefaultAdd)?.let {property ->
                defaultProperties.add(property)
            }
        }
        return defaultProperties
    }

    /*
    * 设置模式中操作属性 根据属性名称 转换成指定格式
    * property 属性
    * isDefaultAdd，默认添加
    * */
    private fun transformProperty(property: Property,isDefaultAdd: Boolean): JsonObject? {
        var propertyJsonStr = ""
        if(deviceDefaultPropertyNames.contains(property.name)){
            propertyJsonStr = when(property.name){
                "operate" -> {
                    // Integer.parseInt throws NumberFormatException when the value is not a whole
                    // number, for example "25.5", and that aborts the whole device.
                    if(isDefaultAdd){
                        "{\"name\": \"operate\",\"value\": ${Integer.parseInt(property.value)}}"
                    }else{
                        ""
                    }
                }
                "switch" -> "{\"name\": \"switch\",\"value\": ${Integer.parseInt(property.value)}}"
                "mode" -> "{\"name\": \"mode\",\"value\": ${Integer.parseInt(property.value)}}"
                "speed" -> "{\"name\": \"speed\",\"value\": ${Integer.parseInt(property.value)}}"
                "position" -> "{\"name\": \"position\",\"value\": ${Integer.parseInt(property.value)}}"
                "setTemp" -> "{\"name\": \"setTemp\",\"value\": ${Integer.parseInt(property.value)}}"
                else -> ""
            }
        }
        // An empty string means the name is not a default property, so null is returned and the
        // caller skips it.
        return if(propertyJsonStr.isNotEmpty()){
            val jsonObject = parse.parse(propertyJsonStr)
            jsonObject.asJsonObject
        }else{
            null
        }
    }

    fun clear(){
        homeMode1 = null
        homeMode2 = null
        modeMap.clear()
        manualModeIdList.clear()
        autoModeIdList.clear()
        modeList.clear()
    }

    companion object
}
