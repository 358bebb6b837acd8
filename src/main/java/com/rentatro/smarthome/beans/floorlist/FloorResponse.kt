package com.rentatro.smarthome.beans.floorlist

/**
 * The floors sit one level down under data.res.
 */
data class FloorResponse(val data: FloorData)
