/*
 * Leave message envelope: every field defaults to null, and timestamp is a String.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class LeaveMessage(
    val _id:String? = null,
    val type:String? = null,
    val ver:Int? = null,
    val timestamp:String? = null,
    val hubId:String? = null,
    val payload:LeavePayload? = null
)
