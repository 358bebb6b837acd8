/*
 * Holds mutable header fields that can be set after construction; ver defaults to 0.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class DownMessage(
    var _id: String? = null,
    var type: String? = null,
    var ver: Int? = 0,
    var timestamp: String? = null,
    var senderId: String? = null,
    var hubId: String? = null
)
