/*
 * Carries the target, targetId and method of a refresh message, all nullable.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class RefreshPayload(
    val target:String? = null,
    val targetId:String? = null,
    val method:String? = null
)
