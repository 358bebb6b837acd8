/*
 * Carries the id and homeId of a member message; both default to null.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class MemberPayload(
    val _id:String? = null,
    val homeId:String? = null
)
