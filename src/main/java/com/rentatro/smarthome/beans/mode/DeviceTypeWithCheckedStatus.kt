/*
 * Pairs a type with an Int name, a checked flag and device ids that start empty.
 */
package com.rentatro.smarthome.beans.mode

import java.util.ArrayList

data class DeviceTypeWithCheckedStatus(
    var type: String, var name: Int, var checked: Boolean,
    var deviceIds: MutableList<String>? = ArrayList()
)
