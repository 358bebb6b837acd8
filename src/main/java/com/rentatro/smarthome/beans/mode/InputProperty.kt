/*
 * Three strings: a fixed property, plus a condition and threshold that can change.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class InputProperty(
    val property: String,
    var condition: String,
    var threshold: String
) : Serializable
