/*
 * Groups temperature, CO2 and humidity reading lists; each defaults to an empty list but can be
 * set to null.
 */
package com.rentatro.smarthome.beans.constantsys

data class EnvData(
    val temperature: List<EnvProperty>? = ArrayList(),
    val co2: List<EnvProperty>? = ArrayList(),
    val humidity: List<EnvProperty>? = ArrayList()
)
