/*
 * Carries an event's name and nested details; both default to null.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class EventPayload(
    val event_name: String? = null,
    val details: EventDetail? = null
)
