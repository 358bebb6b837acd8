/*
 * Holds a floor's display name and icon string as a plain value type.
 */
package com.rentatro.smarthome.floor

data class FloorTitle(val name: String, val icon: String)
