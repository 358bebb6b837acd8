/*
 * Pairs an error message, empty by default, with an optional exception; both fields stay mutable.
 */
package com.rentatro.smarthome.beans

data class ErrorResponse(
    var errmsg: String? = "",
    var e: Exception? = null
)
