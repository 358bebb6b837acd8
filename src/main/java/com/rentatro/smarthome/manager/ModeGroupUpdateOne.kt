/*
 * Narrows a mode group's device types to the ones the manager's filter returns for the switch
 * property's current value.
 */
package com.rentatro.smarthome.manager

import com.google.gson.JsonObject
import com.rentatro.smarthome.beans.mode.ModeGroupInfo
import kotlin.jvm.internal.Ref

// 按开关属性的值过滤分组的设备类型，只保留过滤结果中仍存在的类型
private class ModeGroupUpdateOne(
    val switchProp: Ref.ObjectRef<JsonObject?>,
    val group: ModeGroupInfo,
    private val manager: ModeManager,
) {
    fun update() {
        // The switch property must already hold a JSON object with a numeric "value" field;
        // otherwise the !! or asInt call throws.
        val value = switchProp.element!!.get("value")
        manager.filterDeviceType("switch", value.asInt) { deviceTypeList ->
            val types: MutableList<String> = ArrayList<String>()
            if (group.type != null) {
                for (type in group.type!!) {
                    val matchingType = deviceTypeList.find { it.type == type }
                    if (matchingType != null) {
                        types.add(type)
                    }
                }
            }
            // The group's list is always replaced, so a null list becomes empty; kept types stay
            // in their original order.
            group.type = types

        }

    }
}
