/*
 * Carries a numeric code and a message, both nullable and null when omitted.
 */
package com.rentatro.smarthome.beans

data class ExceptionData (
    val code: Int? = null,
    val message: String? = null
)
