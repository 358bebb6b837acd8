/*
 * Holds a device's address and channel; either may be null.
 */
package com.rentatro.smarthome.beans.template

data class DeviceParams(
        val address: String?,
        val channel: String?
)
