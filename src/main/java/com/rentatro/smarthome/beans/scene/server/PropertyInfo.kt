/*
 * A named property with a fixed name and a changeable integer value.
 */
package com.rentatro.smarthome.beans.scene.server

data class PropertyInfo(
    val name: String,
    var value: Int
)
