/*
 * Holds an optional invite code, an expiry string and a message.
 */
package com.rentatro.smarthome.beans.me

data class InviteCodeData(
    var code: String? = null,
    val expireAt: String,
    var message: String? = null
)
