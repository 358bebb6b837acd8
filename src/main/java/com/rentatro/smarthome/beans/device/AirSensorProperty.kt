/*
 * Holds display text and an image, each with an Int color, plus an optional description and its
 * color, both changeable after construction.
 */
package com.rentatro.smarthome.beans.device

data class AirSensorProperty(
    val  text:String,
    val textColor:Int,
    val img:Int,
    val imgColor:Int,
    var des:String?=null,
    var desColor:Int?=null,
)
