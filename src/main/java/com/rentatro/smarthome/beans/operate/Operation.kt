/*
 * Recorded operation in a home by a user, with timestamps and raw JSON details.
 */
package com.rentatro.smarthome.beans.operate

import com.google.gson.JsonObject
import com.rentatro.smarthome.beans.home.User

data class Operation(
    val _id: String,
    val homeId: String,
    val userId: String,
    val result: String? = "",
    val timestamp: Long,
    val createdAt: String,
    var operation: String? = null,
    var user: User? = null,
    val details: JsonObject? = null,
)
