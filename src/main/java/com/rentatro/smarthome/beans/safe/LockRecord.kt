/*
 * Holds one lock record; every field is a nullable string that defaults to null, including
 * timestamp and type.
 */
package com.rentatro.smarthome.beans.safe

data class LockRecord(
    val _id: String? = null,
    val userId: String? = null,
    val homeId: String? = null,
    val deviceid: String? = null,
    val username:String? = null,
    val timestamp: String? = null,
    val type: String? = null,
    val createdAt: String? = null
)
