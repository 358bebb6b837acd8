/*
 * Holds the list of Homes entries, which is empty by default and may be null.
 */
package com.rentatro.smarthome.beans.homes

data class HomesRes(
    val homes: MutableList<Homes>? = mutableListOf()
)
