/*
 * Describes one lock user entry; all six fields are nullable strings defaulting to null.
 */
package com.rentatro.smarthome.beans.safe

data class LockUser(
    val _id: String? = null,
    val userId: String? = null,
    val username: String? = null,
    val homeId: String? = null,
    val deviceId: String? = null,
    val createAt: String? = null
)
