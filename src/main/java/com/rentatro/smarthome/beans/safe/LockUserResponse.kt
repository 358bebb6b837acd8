/*
 * Pairs a non-null status string with a list of LockUser entries.
 */
package com.rentatro.smarthome.beans.safe

data class LockUserResponse(
    val status: String,
    val data: List<LockUser>
)
