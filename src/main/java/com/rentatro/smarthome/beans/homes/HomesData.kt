/*
 * Wraps the HomesRes payload nested inside a HomesResponse.
 */
package com.rentatro.smarthome.beans.homes

data class HomesData(
    val res: HomesRes
)
