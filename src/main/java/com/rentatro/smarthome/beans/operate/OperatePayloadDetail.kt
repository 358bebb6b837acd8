/*
 * Per-device entry holding a device id, its commands and an integer result.
 */
package com.rentatro.smarthome.beans.operate

data class OperatePayloadDetail(
    val deviceId: String? = null,
    val cmds: List<OperatePayloadDetailCmd>? = mutableListOf(),
    val result: Int? = null,
)
