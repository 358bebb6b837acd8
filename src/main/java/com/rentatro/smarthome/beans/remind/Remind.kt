/*
 * Holds one reported device property reading; only status is mutable, and devType defaults to
 * empty but accepts null.
 */
package com.rentatro.smarthome.beans.remind

import java.io.Serializable

data class Remind(
    val _id: String,
    val propertyName: String,
    val deviceId: String,
    val reportedAt: String,
    val level: Int,
    val propertyValue: String,
    var status: Int,
    val devType: String? = "",  // 设备类型
    val reportedTimestamp: Long
) : Serializable
