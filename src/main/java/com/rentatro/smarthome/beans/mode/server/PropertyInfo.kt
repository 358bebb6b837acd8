/*
 * Name and integer value pair; the value is mutable, the name fixed.
 */
package com.rentatro.smarthome.beans.mode.server

data class PropertyInfo(
    val name: String,
    var value: Int,
)
