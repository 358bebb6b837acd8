/*
 * Holds phone and code strings that can be reassigned after construction.
 */
package com.rentatro.smarthome.beans

data class PhoneLoginInfo(
    var phone: String,
    var code: String
)
