/*
 * Builds a sectioned device list for a scene. Each scene device is matched against the device
 * manager's map to pick up its room name, floor id and floor name. Entries on floors above ground
 * come first in ascending order, then entries below ground in descending order. The list is handed
 * to the callback.
 */
package com.rentatro.smarthome.manager

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.mode.ModeDeviceWrapper
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.customview.sectionlist.SectionListItem

fun getDeviceGroup(modeDeviceInfoList:List<ModeDeviceInfo>,callback: (result: MutableList<SectionListItem>) -> Unit) {
    val result = mutableListOf<SectionListItem>()

    //获取房间信息和楼层信息
    val infoList = mutableListOf<ModeDeviceWrapper>()
    for (item in modeDeviceInfoList) {
        // Devices missing from the device manager's map are skipped, so the result can be shorter
        // than the input.
        val deviceBean = MyApplication.deviceManager.deviceMap[item.deviceId]
        if(deviceBean != null) {
            val info = ModeDeviceWrapper(
                item,
                deviceBean.roomName,
                deviceBean.floorId,
                deviceBean.floorName
            )
            infoList.add(info)
        }

    }

    //获取楼层大于0的列表并按从小到大排序
    val positiveFloor = infoList.filter { it.floorId?:0 > 0 }.sortedBy { it.floorId }

    //添加列表
    for (item in positiveFloor) {
        result.add(
            SectionListItem(
                item.modeDeviceInfo.deviceId,
                item.modeDeviceInfo,
                item.roomName,
                item.floorName
            )
        )
    }

    //获取楼层小于0的列表并按从大到小排序
    val negativeFloor = infoList.filter { it.floorId?:0 < 0 }.sortedByDescending { it.floorId }

    //添加列表
    for (item in negativeFloor) {
        // Floors below ground follow all upper floors, nearest first: floor ids 2, -2, 1, -1 come
        // out as 1, 2, -1, -2.
        result.add(
            SectionListItem(
                item.modeDeviceInfo.deviceId,
                item.modeDeviceInfo,
                item.roomName,
                item.floorName
            )
        )
    }
    // The callback runs synchronously once, even with an empty list when no device matched.
    callback(result)
}
