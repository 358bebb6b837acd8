/*
 * Pairs a status string with a non-null ProfileData payload.
 */
package com.rentatro.smarthome.beans.me

data class ProfileResponse(
    val status: String,
    val data: ProfileData
)
