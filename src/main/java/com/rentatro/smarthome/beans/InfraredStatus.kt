/*
 * Holds a required key with an optional integer value and a mutable check flag, false by default;
 * Serializable lets instances pass through Java serialization.
 */
package com.rentatro.smarthome.beans

import java.io.Serializable

data class InfraredStatus(
    val key: String,
    val value: Int? = null,
    var check: Boolean? = false
): Serializable
