package com.rentatro.smarthome.manager

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.DeviceTypeWithCheckedStatus
import com.rentatro.smarthome.beans.mode.ModeGroupInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// This file shows part of the class ModeManager, the part that deletes an operation
// group from the current mode and filters device types by a property, both run in
// a background coroutine. The listed members below are declared in other parts:
//   fun getEditMode(): Int
//   fun getCurrentModeCreateInfo(): ModeCreateInfo
//   fun getCurrentModeEditInfo(): ModeEditInfo
//   fun getArea(): ModeArea?
//   fun getOpsGroups(): List<ModeGroupInfo>?
class ModeManager {

    private var editMode: Int = 0

    fun deleteOpsGroup(
        propName: String,
        propValue: Int,
        callback: () -> Unit
    ) {
        // Runs on Dispatchers.Default, so the callback is invoked off the main thread. It is also
        // invoked when no group matched and nothing was removed.
        GlobalScope.launch(Dispatchers.Default) {
            var groupToBeRemoved: ModeGroupInfo? = null
            // Edit mode 2 works on the edit info and 1 on the create info. Any other mode removes
            // nothing.
            if (getEditMode() == 2) {
                // Only the first op is searched, and only the first group with a property matching
                // both name and value is removed.
                groupToBeRemoved = getCurrentModeEditInfo().ops?.get(0)?.groups?.firstOrNull { group ->
                    group.properties?.any { property -> property["name"].asString == propName && property["value"].asInt == propValue } ?: false
                }
                if (groupToBeRemoved != null)
                    getCurrentModeEditInfo().ops?.get(0)?.groups?.remove(groupToBeRemoved)
            }
            else if (getEditMode() == 1) {
                groupToBeRemoved = getCurrentModeCreateInfo().ops?.get(0)?.groups?.firstOrNull { group ->
                    group.properties?.any {
                        property ->
                        property["name"].asString == propName && property["value"].asInt == propValue
                    } ?: false
                }
                if (groupToBeRemoved != null)
                    getCurrentModeCreateInfo().ops?.get(0)?.groups?.remove(groupToBeRemoved)
            }
            callback()
        }
    }

    fun filterDeviceType(
        propName: String,
        propValue: Int,
        callback: (List<DeviceTypeWithCheckedStatus>) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.Default) {
            val area = getArea()
            // The checked flags below come from this group's type list. With no match, every type
            // starts unchecked.
            val group = getOpsGroups()?.firstOrNull { group -> group.properties?.any { property -> property["name"].asString == propName && property["value"].asInt == propValue } ?: false }

            val deviceTypesList = mutableListOf(
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.AIR_COND.value, R.string.air_cond, (group?.type?.contains(DeviceConfig.Device_Type.AIR_COND.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.FRESH_AIR.value, R.string.fresh_air, (group?.type?.contains(DeviceConfig.Device_Type.FRESH_AIR.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.FLOOR_HEAT.value, R.string.floor_heat, (group?.type?.contains(DeviceConfig.Device_Type.FLOOR_HEAT.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.BULB.value, R.string.bulb, (group?.type?.contains(DeviceConfig.Device_Type.BULB.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.CURTAIN.value, R.string.curtain, (group?.type?.contains(DeviceConfig.Device_Type.CURTAIN.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.DEHUMIDIFIER.value, R.string.dehumidifier, (group?.type?.contains(DeviceConfig.Device_Type.DEHUMIDIFIER.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.AIR_HUMIDIFIER.value, R.string.air_humidifier, (group?.type?.contains(DeviceConfig.Device_Type.AIR_HUMIDIFIER.value)) == true, arrayListOf()),
                DeviceTypeWithCheckedStatus(DeviceConfig.Device_Type.SPEAKER.value, R.string.speaker, (group?.type?.contains(DeviceConfig.Device_Type.SPEAKER.value)) == true, arrayListOf())
            )

            MyApplication.homeManager.getHomeData()?.floors?.forEach { floor ->
                if (area?.all != true && area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() } == null) return@forEach
                floor.rooms?.forEach { room ->
                    if (area?.all != true && area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.all != true
                            && area?.floors?.firstOrNull { it.floorId == floor.floorIndex.toString() }?.roomIds?.contains(room._id) != true
                            ) return@forEach
                    room.devices?.forEach { deviceId ->
                        val device = (MyApplication.deviceManager.getDeviceMap()[deviceId] as Device?) ?: return@forEach
                        // Only the presence of propName is checked, not its value. Devices whose
                        // type is not one of the eight entries are dropped.
                        if (device.properties?.get(propName) != null)
                            deviceTypesList.firstOrNull { it.type == device.type }?.deviceIds?.add(device._id)
                    }
                }
            }
            // Types that collected no devices are left out.
            callback(deviceTypesList.filter { item -> (item.deviceIds?.size ?: 0) > 0 }.toMutableList())
        }
    }
}
