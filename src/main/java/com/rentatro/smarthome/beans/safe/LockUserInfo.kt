/*
 * Carries a lock user's id and name, both optional and null by default.
 */
package com.rentatro.smarthome.beans.safe

data class LockUserInfo(
    val userId: String? = null,
    val username: String? = null
)
