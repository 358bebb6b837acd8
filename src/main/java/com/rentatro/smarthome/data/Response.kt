/*
 * Holds an optional result of type T and an optional ErrorResponse, both null when omitted.
 */
package com.rentatro.smarthome.data

import com.rentatro.smarthome.beans.ErrorResponse

data class Response<T>(val data: T? = null, val error: ErrorResponse? = null)
