package com.rentatro.smarthome.beans.scene.server

/**
 * @description 设置场景共享信息数据
 */
data class ShareEditInfo(val modeId: String, val isShare: Int)
