/*
 * Result of a server call: a success flag plus an optional error message.
 */
package com.rentatro.smarthome.beans.project

data class CommonResponse(val success: Boolean, val errorMessage: String? = null)
