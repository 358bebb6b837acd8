/*
 * Top-level reply that pairs a status string with its HomesData payload.
 */
package com.rentatro.smarthome.beans.homes

data class HomesResponse(
    val status: String,
    val data: HomesData
)
