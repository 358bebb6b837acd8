/*
 * Holds mutable max and min float bounds; nothing here checks that min stays at or below max.
 */
package com.rentatro.smarthome.beans.constantsys

data class Range(
    var max: Float,
    var min: Float
)
