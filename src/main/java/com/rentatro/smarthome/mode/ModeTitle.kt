/*
 * Holds two Int values, name and icon, with data-class equality and copy.
 */
package com.rentatro.smarthome.mode

data class ModeTitle(
    val name : Int,
    val icon : Int
)
