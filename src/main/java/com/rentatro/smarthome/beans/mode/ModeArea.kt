/*
 * Pairs an all flag, true by default, with a mutable floor list that starts empty.
 */
package com.rentatro.smarthome.beans.mode

data class ModeArea(
    var all: Boolean? = true,
    var floors: MutableList<AreaFloor> = mutableListOf(),
)
