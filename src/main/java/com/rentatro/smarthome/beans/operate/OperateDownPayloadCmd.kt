/*
 * One command entry that names a deviceId, a cmd string and an integer value.
 */
package com.rentatro.smarthome.beans.operate

data class OperateDownPayloadCmd(val type: String? = null, val deviceId: String? = null,
                                 val cmd: String? = null, val value: Int? = null)
