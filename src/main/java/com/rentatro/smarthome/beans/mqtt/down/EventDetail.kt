/*
 * Names a device, a user and a type, each defaulting to null.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class EventDetail(
    val deviceId: String? = null,
    val userId: String? = null,
    val type: String? = null
)
