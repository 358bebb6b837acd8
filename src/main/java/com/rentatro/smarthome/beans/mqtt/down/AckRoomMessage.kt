/*
 * Holds an acknowledgement message whose constructor fields are all nullable.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class AckRoomMessage(
    val payload: AckRoomPayload? = null,
    val result: String? = null,
    val senderId: String? = null,
    val timestamp: Long? = null,
    val type: String? = null,
    val ver: Int? = null,
    val _id: String? = null
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var resultMsg: String? = null
}
