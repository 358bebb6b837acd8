/*
 * Requires a home id; all other fields are nullable with defaults, and the payload is read-only.
 */
package com.rentatro.smarthome.beans.mqtt

data class HomeUpMsg(
    var homeId: String,
    var type: String?=null,
    var ver: Int?=0,
    var timestamp: Long?=0,
    var hubId: String?=null,
    var senderId: String?=null,
    var _id: String?=null,
    val payload: Payload?=null
)
