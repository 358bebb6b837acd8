/*
 * Serializable name-value pair shaped like Property, where only the value can change.
 */
package com.rentatro.smarthome.beans.scene

import java.io.Serializable

data class Switch(
    val name: String,
    var value: String
) : Serializable
