/*
 * Has the same envelope fields as AckCmdMessage, but carries an AckModePayload.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class AckModeMessage(
        val hubId: String? = null,
        val payload: AckModePayload? = null,
        val result: String? = null,
        val senderId: String? = null,
        val timestamp: Long? = null,
        val type: String? = null,
        val ver: Int? = null,
        val _id: String? = null
)
{
    /**
     * Declared in the class body, so it is left out of equals, hashCode, toString and copy.
     */
    var resultMsg:String?=null
}
