/*
 * Holds two optional strings that both default to null, so an instance can be built with no
 * arguments.
 */
package com.rentatro.smarthome.beans.mode

data class LastRunAckFailedDetail(
    val name: String? = null,
    val floor_widget_name: String? = null
)
