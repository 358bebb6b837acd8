/*
 * Holds one reading as a date string and a value string, neither parsed here.
 */
package com.rentatro.smarthome.beans.constantsys

data class EnvProperty(
    val date: String,
    val value: String
)
