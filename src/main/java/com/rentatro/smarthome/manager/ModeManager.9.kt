package com.rentatro.smarthome.manager

import com.google.gson.JsonObject
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.mode.AreaFloor
import com.rentatro.smarthome.beans.mode.FloorRoom
import com.rentatro.smarthome.beans.mode.FloorRoomSection
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.ModeArea
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.template.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds the mode being viewed, created or edited; editMode decides which of the three stores each
 * method reads or writes.
 */
class ModeManager {
    /**
     * 存储当前模式
     */
    private var currentMode: Mode? = null

    /**
     * 0表示查看模式 1表示创建模式 2表示编辑模式
     */
    var editMode: Int = 0

    /**
     * 存储当前创建的模式，默认为空
     */
    var currentModeCreateInfo = ModeCreateInfo()

    /**
     * 存储当前编辑的模式，默认为空
     */
    var currentModeEditInfo = ModeEditInfo()

    /**
     * Runs on Dispatchers.Default, so callback and errorCallback are invoked off the main thread;
     * callers touching UI must switch threads themselves. The built area is stored only when
     * editMode is 1 or 2; in view mode (0) callback still fires but nothing is saved.
     */
    fun saveArea(isAllRoom: Boolean, floorRooms: List<FloorRoomSection>, callback: () -> Unit, errorCallback: (String) -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            val newArea = ModeArea()
            val area = newArea
            if (isAllRoom) {
                area.all = true
                area.floors = ArrayList()
            } else {
                area.all = false
                area.floors = ArrayList()

                for (sectionRoom in floorRooms) {
                    if (sectionRoom.isHeader && sectionRoom.isSelect) {
                        area.floors!!.add(AreaFloor(sectionRoom.floorId, true, ArrayList()))
                    } else if (!sectionRoom.isHeader && sectionRoom.isSelect) {
                        var floor =
                            area.floors?.firstOrNull { it.floorId == sectionRoom.floorId }
                        if (floor == null) {
                            val mFloor = AreaFloor(sectionRoom.floorId, false, ArrayList())
                            area.floors!!.add(mFloor)
                            floor = mFloor
                        }
                        // A floor already added as whole (its header was selected) collects no
                        // room ids, so a whole floor is never narrowed to single rooms. This holds
                        // only when the header comes before its rooms in floorRooms.
                        if (floor.all == false) {
                            floor.roomIds?.add((sectionRoom.obj as FloorRoom).roomId)
                        }
                    }
                }
            }

            // Nothing selected and not "all" is rejected, and the previous area is left unchanged.
            if (area.all == false && area.floors!!.size == 0) {
                errorCallback("请选择执行区域")
            } else {
                if (editMode == 2) {
                    currentModeEditInfo.area = area
                    // 更新设备信息
                    if (area.all == false) {
                        // Filtering happens only for a partial selection; choosing all rooms keeps
                        // every group and device entry as it is.
                        updateGroupsAndDevices(area.floors!!)
                    }
                } else if (editMode == 1) {
                    currentModeCreateInfo.area = area
                    if (area.all == false) {
                        updateGroupsAndDevices(area.floors!!)
                    }
                }
                callback.invoke()
            }
        }
    }

    /**
     * 修改场景执行区域后，更新 场景-群组 和 场景-设备 中设备的列表
     */
    private fun updateGroupsAndDevices(areaFloors: List<AreaFloor>) {
        // Only ops[0] is filtered. An empty ops list throws here rather than being skipped.
        if (editMode == 2) {
            // 更新 场景-群组 信息中的设备
            currentModeEditInfo.ops?.get(0)?.groups?.forEach { group ->
                val switchObj =
                    group.properties?.firstOrNull { it.get("name").asString == "switch" }
                if (switchObj != null) {
                    runBlocking {
                        val groupSwitch =
                            MyApplication.deviceManager.groupMap[group.groupId]?.switch
                        // The switch device list is rebuilt from the group's current members in
                        // deviceManager, not from what the mode held before, and each entry takes
                        // its onOff from the group switch.
                        if (groupSwitch?.devices != null) {
                            val groups: MutableList<JsonObject> = mutableListOf()
                            for (j in groupSwitch.devices!!) {
                                // Devices missing from deviceMap are dropped from the group as
                                // well.
                                val device =
                                    MyApplication.deviceManager.deviceMap[j.deviceId] as Device?
                                if (device != null) {
                                    // Floors are matched by text, so device.floorId is compared
                                    // through toString(). A device is kept when its floor is
                                    // wholly selected or its roomId is listed for that floor. For
                                    // example, with floor "1" whole and floor "2" limited to room
                                    // A, a device in floor 2 room B is dropped.
                                    var floor =
                                        areaFloors.firstOrNull { it.floorId == device.floorId.toString() }
                                    if (floor?.all == true) {
                                        groups.add(
                                            GsonUtil.gson.toJsonTree(
                                                ModeDeviceInfo(device.deviceId, j.onOff)
                                            ).asJsonObject
                                        )
                                    } else if (floor != null && floor.roomIds?.contains(device.roomId) == true) {
                                        groups.add(
                                            GsonUtil.gson.toJsonTree(
                                                ModeDeviceInfo(device.deviceId, j.onOff)
                                            ).asJsonObject
                                        )
                                    }
                                }
                            }
                            switchObj.add("devices", GsonUtil.gson.toJsonTree(groups))
                        }
                    }
                }
            }

            // 更新 场景-设备 中的设备信息
            val deviceList: MutableList<ModeDeviceInfo> = mutableListOf()
            // The same floor/room rule applies to the mode's own devices. Entries whose device is
            // missing from deviceMap are removed, and the list is replaced, not edited in place.
            currentModeEditInfo.ops?.get(0)?.devices?.forEach { i ->
                val device = MyApplication.deviceManager.deviceMap[i.deviceId] as Device?
                if (device != null) {
                    var floor =
                        areaFloors.firstOrNull { it.floorId == device.floorId.toString() }
                    if (floor?.all == true) {
                        deviceList.add(i)
                    } else if (floor != null && floor.roomIds?.contains(device.roomId) == true) {
                        deviceList.add(i)
                    }
                }
            }
            currentModeEditInfo.ops?.get(0)?.devices = deviceList
        } else if (editMode == 1) {
            // 更新 场景-群组 信息中的设备
            currentModeCreateInfo.ops?.get(0)?.groups?.forEach { group ->
                val switchObj =
                    group.properties?.firstOrNull { it.get("name").asString == "switch" }
                if (switchObj != null) {
                    runBlocking {
                        val groupSwitch =
                            MyApplication.deviceManager.groupMap[group.groupId]?.switch
                        if (groupSwitch?.devices != null) {
                            val groups: MutableList<JsonObject> = mutableListOf()
                            for (j in groupSwitch.devices!!) {
                                val device =
                                    MyApplication.deviceManager.deviceMap[j.deviceId] as Device?
                                if (device != null) {
                                    var floor =
                                        areaFloors.firstOrNull { it.floorId == device.floorId.toString() }
                                    if (floor?.all == true) {
                                        groups.add(
                                            GsonUtil.gson.toJsonTree(
                                                ModeDeviceInfo(device.deviceId, j.onOff)
                                            ).asJsonObject
                                        )
                                    } else if (floor != null && floor.roomIds?.contains(device.roomId) == true) {
                                        groups.add(
                                            GsonUtil.gson.toJsonTree(
                                                ModeDeviceInfo(device.deviceId, j.onOff)
                                            ).asJsonObject
                                        )
                                    }
                                }
                            }
                            switchObj.add("devices", GsonUtil.gson.toJsonTree(groups))
                        }
                    }
                }
            }

            // 更新 场景-设备 中的设备信息
            val deviceList: MutableList<ModeDeviceInfo> = mutableListOf()
            currentModeCreateInfo.ops?.get(0)?.devices?.forEach { i ->
                val device = MyApplication.deviceManager.deviceMap[i.deviceId] as Device?
                if (device != null) {
                    var floor =
                        areaFloors.firstOrNull { it.floorId == device.floorId.toString() }
                    if (floor?.all == true) {
                        deviceList.add(i)
                    } else if (floor != null && floor.roomIds?.contains(device.roomId) == true) {
                        deviceList.add(i)
                    }
                }
            }
            currentModeCreateInfo.ops?.get(0)?.devices = deviceList
        }
    }

    fun getSelectAreaFloorRoom(callback: (List<FloorRoomSection>) -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            val area = getArea()
            val floorRoom: MutableList<FloorRoomSection> = mutableListOf()
            MyApplication.homeManager.homeData?.floors?.forEach { floor ->
                val isFloorSelect: Boolean = !(area?.all == true)
                val isFloorFull: Boolean = if (area?.all != true) {
                    area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.all == true
                } else {
                    true
                }
                floorRoom.add(
                    FloorRoomSection(
                        true, floor.name,
                        floor.floorIndex.toString(),
                        isFloorSelect, isFloorFull
                    )
                )
                floor.rooms?.forEach { room ->
                    val isRoomSelect: Boolean = !(area?.all == true)
                    // Rooms of a full floor are always full; otherwise a room is full only when
                    // its _id is among that floor's roomIds.
                    val isRoomFull: Boolean = if (!isFloorFull) {
                        area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.roomIds?.firstOrNull { it == room._id } != null
                    } else {
                        true
                    }
                    floorRoom.add(
                        FloorRoomSection(
                            false,
                            FloorRoom(floor.floorIndex.toString(), room._id, room.name),
                            floor.floorIndex.toString(),
                            isRoomSelect, isRoomFull
                        )
                    )
                }
            }
            // Sections are ordered header first, then its rooms, which is the order saveArea
            // expects.
            callback.invoke(floorRoom)
        }
    }

    /**
     * 获取当前的场景设备列表
     */
    fun getModeDeviceInfoList(): List<ModeDeviceInfo> {
        // Modes 1, 2 and 0 read create, edit and current info respectively. A missing list throws
        // NullPointerException, while any other editMode value yields an empty list.
        var l: List<ModeDeviceInfo>? = null
        if (editMode == 2) {
            l = currentModeEditInfo.ops?.get(0)?.devices
            if (l != null) {
                return l
            }
            throw NullPointerException()
        } else if (editMode == 1) {
            l = currentModeCreateInfo.ops?.get(0)?.devices
            if (l != null) {
                return l
            }
            throw NullPointerException()
        } else if (editMode == 0) {
            l = currentMode?.ops?.get(0)?.devices
            if (l != null) {
                return l
            }
            throw NullPointerException()
        } else {
            return mutableListOf()
        }
    }
}
