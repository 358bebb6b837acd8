/*
 * Bundles one MyRoom with its mutable list of Property entries.
 */
package com.rentatro.smarthome.beans.home

import com.rentatro.smarthome.beans.constantsys.Property

data class MyRoomDetail(
    val room: MyRoom,
    val propertyList: MutableList<Property>
)
