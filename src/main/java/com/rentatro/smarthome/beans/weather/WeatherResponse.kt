/*
 * Pairs a status string with the WeatherRes payload as the outer weather result.
 */
package com.rentatro.smarthome.beans.weather

data class WeatherResponse(
    val status: String,
    val data: WeatherRes
)
