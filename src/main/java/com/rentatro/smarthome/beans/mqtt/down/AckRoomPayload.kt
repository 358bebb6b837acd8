/*
 * Wraps one result string, which callers must supply because it has no default.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class AckRoomPayload(
    val result: String
)
