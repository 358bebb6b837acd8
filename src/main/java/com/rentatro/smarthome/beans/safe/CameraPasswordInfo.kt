package com.rentatro.smarthome.beans.safe

/**
 * 摄像头密码信息
 */
data class CameraPasswordInfo(
    var deviceId: String,
    var password: String
)
