package com.rentatro.smarthome.manager

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentatro.smarthome.beans.mode.DeviceTypeWithCheckedStatus
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.ModeGroupInfo
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

//保存本地所有模式数据
class ModeManager {
    private var currentMode: Mode? = null //当前模式
    //模式编辑状态 0 存在 1 新增 2 编辑
    var editMode = 0
        private set
    var currentModeCreateInfo = ModeCreateInfo() // 当前模式内存数据
        private set
    var currentModeEditInfo = ModeEditInfo() //当前模式内存数据
        private set
    val parse = JsonParser()

    /**
     * 保存选中的设备列表
     */
    fun saveModeDeviceInfoList(
        selectedModeDeviceMap: LinkedHashMap<String, ModeDeviceInfo>,
        callback: () -> Unit
    ) {
        // The callback runs on a Dispatchers.Default thread, not the main thread, so any UI work
        // in it must switch threads itself. In mode 0 nothing is stored, but the callback still
        // runs.
        GlobalScope.launch(Dispatchers.Default) {
            val modeDeviceList = getSelectedList(selectedModeDeviceMap)
            when (editMode) {
                2 -> {
                    // Only the first op is changed. ops?.get(0) guards only against null, so an
                    // empty ops list throws here.
                    currentModeEditInfo.ops?.get(0)?.devices = modeDeviceList
                }
                1 -> {
                    currentModeCreateInfo.ops?.get(0)?.devices = modeDeviceList
                }
            }
            callback()
        }
    }

    private fun getSelectedList(selectedMap: LinkedHashMap<String, ModeDeviceInfo>): MutableList<ModeDeviceInfo> {
        // Keys are dropped. Values keep the map's insertion order.
        val selectList: List<Pair<String, ModeDeviceInfo>> = selectedMap.toList()
        val modeSet = ArrayList<ModeDeviceInfo>()
        for (modeDeviceInfoPair in selectList) {
            modeSet.add(modeDeviceInfoPair.second)
        }
        return modeSet
    }

    fun removeModeDeviceInfo(item: ModeDeviceInfo, callback: () -> Unit) {
        // Only edit mode (2) removes the device. In any other mode, the callback is never called.
        when (editMode) {
            2 -> {
                currentModeEditInfo.ops?.get(0)?.devices?.remove(item)
                callback()
            }
        }
    }


    fun deleteOpsDevice(modeDeviceInfo: ModeDeviceInfo) {
        when (editMode) {
            2 -> {
                currentModeEditInfo.ops?.get(0)?.devices?.remove(modeDeviceInfo)
            }
            1 -> {
                currentModeCreateInfo.ops?.get(0)?.devices?.remove(modeDeviceInfo)
            }
        }
    }

    //查看当前模式是否可以执行
    fun checkRunAction(): Boolean {
        val modeGroups = getOpsGroups()
        if (modeGroups != null) {
            for (group in modeGroups) {
                // A null type list counts as empty: (size ?: 0) > 0.
                if (group.type?.size ?: 0 > 0) {
                    return true
                }
            }
        }
        if (modeDeviceInfoList.size > 0) {
            return true
        }
        return false
    }

    fun getOpsGroups(): MutableList<ModeGroupInfo>? {
        when (editMode) {
            2 -> {
                return currentModeEditInfo.ops?.get(0)?.groups
            }
            1 -> {
                return currentModeCreateInfo.ops?.get(0)?.groups
            }
            0 -> {
                return currentMode?.ops?.get(0)?.groups
            }
        }
        return null
    }

    fun saveOpsGroups(
        propName: String,
        propValue: Int,
        selectedModeGroup: MutableList<DeviceTypeWithCheckedStatus>,
        callback: () -> Unit
    ) {
        GlobalScope.launch(Dispatchers.Default) {
            var findGroup: ModeGroupInfo? = null
            // Modes 2 and 1 differ only in their target, currentModeEditInfo or
            // currentModeCreateInfo.
            when (editMode) {
                2 -> {
                    val ops = currentModeEditInfo.ops
                    val groups = ops?.get(0)?.groups
                    if (ops != null && groups != null) {
                        for (group in groups) {
                            val findProperty = group.properties?.find {
                                // Each property must carry both "name" and "value", or reading
                                // them throws. A group matches when one property equals this name
                                // and value pair.
                                it["name"].asString == propName && it["value"].asInt == propValue
                            }
                            if (findProperty != null) {
                                findGroup = group
                                break
                            }
                        }
                    }
                    if (findGroup == null) { //还没有该控制项的设备列表 新增
                        val typeList = ArrayList<String>()
                        for (deviceTypeItem in selectedModeGroup) {
                            typeList.add(deviceTypeItem.type)
                        }
                        val propertyList = ArrayList<JsonObject>()
                        // propName goes into the JSON text as is, so it must hold no quote or
                        // backslash. For example, "power" and 1 give {"name": "power","value": 1}.
                        val jsonObj =
                            parse.parse("{\"name\": \"$propName\",\"value\": $propValue}").asJsonObject
                        propertyList.add(jsonObj)
                        // If groups is null, nothing is added.
                        currentModeEditInfo.ops?.get(0)?.groups?.add(ModeGroupInfo(typeList, propertyList))
                    } else {
                        // An existing group keeps its properties and only has its type list
                        // replaced by the new selection, in selection order.
                        findGroup?.type?.clear()
                        for (deviceTypeItem in selectedModeGroup) {
                            findGroup?.type?.add(deviceTypeItem.type)
                        }
                    }
                }
                1 -> {
                    val ops = currentModeCreateInfo.ops
                    val groups = ops?.get(0)?.groups
                    if (ops != null && groups != null) {
                        for (group in groups) {
                            val findProperty = group.properties?.find {
                                it["name"].asString == propName && it["value"].asInt == propValue
                            }
                            if (findProperty != null) {
                                findGroup = group
                                break
                            }
                        }
                    }
                    if (findGroup == null) { //还没有该控制项的设备列表 新增
                        val typeList = ArrayList<String>()
                        for (deviceTypeItem in selectedModeGroup) {
                            typeList.add(deviceTypeItem.type)
                        }
                        val propertyList = ArrayList<JsonObject>()
                        val jsonObj =
                            parse.parse("{\"name\": \"$propName\",\"value\": $propValue}").asJsonObject
                        propertyList.add(jsonObj)
                        currentModeCreateInfo.ops?.get(0)?.groups?.add(ModeGroupInfo(typeList, propertyList))
                    } else {
                        findGroup?.type?.clear()
                        for (deviceTypeItem in selectedModeGroup) {
                            findGroup?.type?.add(deviceTypeItem.type)
                        }
                    }
                }
            }
            callback()
        }
    }

}
