/*
 * Wraps a status string together with one non-null user record.
 */
package com.rentatro.smarthome.beans.me

data class UserResponse(
    val status: String, val data: UserData
)
