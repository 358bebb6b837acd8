/*
 * Holds a session token and user id plus expiry both as a string and as a Long; all fields are
 * mutable.
 */
package com.rentatro.smarthome.beans

data class LoginData(
    var token: String,
    var userId: String,
    var expiration: String,
    var expireAt: Long
)
