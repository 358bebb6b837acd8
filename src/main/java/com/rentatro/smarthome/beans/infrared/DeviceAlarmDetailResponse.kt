/*
 * Holds one page of Alarm records with a status string and paging counts.
 */
package com.rentatro.smarthome.beans.infrared

import com.rentatro.smarthome.beans.deviceAlarm.Alarm

data class DeviceAlarmDetailResponse(
    val status: String,
    val total: Int? = 0,
    val totalPages: Int,
    val len: Int,
    val page: Int,
    val data: List<Alarm>? = mutableListOf()

)
