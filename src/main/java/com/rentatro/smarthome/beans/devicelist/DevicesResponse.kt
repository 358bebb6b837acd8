/*
 * Top of the device-list response: a status string and wrapped data.
 */
package com.rentatro.smarthome.beans.devicelist

data class DevicesResponse(val status: String, val data: DevicesWrap)
