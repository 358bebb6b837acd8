package com.rentatro.smarthome.beans.scene

import com.rentatro.smarthome.beans.mode.LastRunAckDetail

/**
 * 场景最近一次执行的结果
 * failedDetails is filled by SceneManager.initData: device type to "<type label>：<floor><room>,...".
 */
data class LastRunAck(
    val result: Int,
    val details: List<LastRunAckDetail>? = null,
    val createdAt: String? = null
) {
    var failedDetails: MutableMap<String, String>? = null
}
