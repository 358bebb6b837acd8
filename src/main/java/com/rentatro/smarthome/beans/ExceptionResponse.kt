/*
 * Wraps a status string with an ExceptionData payload; either may be null.
 */
package com.rentatro.smarthome.beans

data class ExceptionResponse (
    val status: String? = null,
    val data: ExceptionData? = null
)
