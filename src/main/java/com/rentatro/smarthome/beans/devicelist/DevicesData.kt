/*
 * Device-list entry: a type string with its floors, rooms nested inside.
 */
package com.rentatro.smarthome.beans.devicelist

data class DevicesData(val type : String, val floors : List<Floor>)
