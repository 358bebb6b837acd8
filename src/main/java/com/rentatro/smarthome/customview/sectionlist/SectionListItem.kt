package com.rentatro.smarthome.customview.sectionlist

import com.rentatro.smarthome.beans.scene.Property

/**
 * 分组列表的一项：item 是该行的数据，floorName 与 roomName 决定它所在的分组。
 * properties is filled while the row is shown and handed on to the device screen.
 */
class SectionListItem(
    val id: String?,
    val item: Any,
    val roomName: String?,
    val floorName: String?
) {
    var properties: MutableMap<String, Property> = mutableMapOf()
}
