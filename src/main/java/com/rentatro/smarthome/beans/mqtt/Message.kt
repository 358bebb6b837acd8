/*
 * Same fields as HomeUpMsg except homeId, but as a plain class equals uses identity and no copy
 * exists.
 */
package com.rentatro.smarthome.beans.mqtt

class Message(
    var type: String?=null,
    var ver: Int?=0,
    var timestamp: Long?=0,
    var hubId: String?=null,
    var senderId: String?=null,
    var _id: String?=null,
    val payload: Payload?=null
)
