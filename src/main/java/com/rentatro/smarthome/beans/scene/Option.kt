/*
 * Holds a start string, a delay, and a device list; each instance gets its own new empty list by
 * default.
 */
package com.rentatro.smarthome.beans.scene

data class Option(val start: String, val delay: Int, val devices: MutableList<String> = mutableListOf())
