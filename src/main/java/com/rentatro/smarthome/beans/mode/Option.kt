/*
 * Holds a start string, an integer delay, and a device list that defaults to a fresh empty mutable
 * list.
 */
package com.rentatro.smarthome.beans.mode

data class Option(
    val start:String,
    val delay:Int,
    val devices:MutableList<String> = mutableListOf()
)
