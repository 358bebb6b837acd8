/*
 * Names one property by three strings: device id, ability and property.
 */
package com.rentatro.smarthome.beans.constantsys

data class Property(
    val deviceId: String,
    val ability: String,
    val property: String
)
