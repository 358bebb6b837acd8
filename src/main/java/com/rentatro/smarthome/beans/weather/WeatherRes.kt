/*
 * Wraps one WeatherData under the property res, held by WeatherResponse.data.
 */
package com.rentatro.smarthome.beans.weather

data class WeatherRes(val res: WeatherData)
