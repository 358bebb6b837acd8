/*
 * One entry in a sectioned list: a header or an item, tied to a floorId.
 */
package com.rentatro.smarthome.beans.mode

import com.chad.library.adapter.base.entity.SectionEntity

/**
 * obj is untyped Any; isEnable and isSelect start false and can change.
 */
data class FloorRoomSection(override val isHeader: Boolean, val obj: Any, val floorId: String, var isEnable: Boolean = false,var isSelect:Boolean = false) : SectionEntity
