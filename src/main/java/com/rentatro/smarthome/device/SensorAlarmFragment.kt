package com.rentatro.smarthome.device

/**
 * Argument key for the device id, same as the activity's extra key.
 */
private const val DEVICE_ID = "deviceId"
