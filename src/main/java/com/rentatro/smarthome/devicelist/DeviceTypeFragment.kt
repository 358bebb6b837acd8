package com.rentatro.smarthome.devicelist

/**
 * Key for the device type. Being private, it is visible only in this file.
 */
private const val DEVICE_TYPE = "type"
