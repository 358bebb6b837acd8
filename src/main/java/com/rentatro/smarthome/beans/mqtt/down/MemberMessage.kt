/*
 * Member message envelope with the same fields and null defaults as LeaveMessage.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class MemberMessage(
    val _id:String? = null,
    val type:String? = null,
    val ver:Int? = null,
    val timestamp:String? = null,
    val hubId:String? = null,
    val payload:MemberPayload? = null
)
