package com.rentatro.smarthome.beans.scene.server

/**
 * @description 场景排序数据
 */
data class SceneSortInfo(val homeId: String, val ids: List<String>)
