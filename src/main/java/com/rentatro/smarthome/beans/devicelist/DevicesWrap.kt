/*
 * Holds the DevicesData list, defaulting to empty when none is given.
 */
package com.rentatro.smarthome.beans.devicelist

data class DevicesWrap(val res: List<DevicesData> = ArrayList())
