/*
 * Carries an email and a password, both required and immutable.
 */
package com.rentatro.smarthome.beans

data class LoginInfo(
    val email: String,
    val password: String
)
