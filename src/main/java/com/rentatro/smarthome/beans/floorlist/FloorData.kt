/*
 * Wraps the floor list that a floor response carries under res.
 */
package com.rentatro.smarthome.beans.floorlist

data class FloorData(val res: MutableList<Floor>)
