/*
 * Carries the two ids inside a leave message; both default to null.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class LeavePayload(
    val _id:String? = null,
    val homeId:String? = null
)
