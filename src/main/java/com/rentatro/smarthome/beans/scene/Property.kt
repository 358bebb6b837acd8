/*
 * Serializable name-value pair where the name is fixed and the value can be reassigned.
 */
package com.rentatro.smarthome.beans.scene

import java.io.Serializable

data class Property(
    val name: String,
    var value: String
) : Serializable
