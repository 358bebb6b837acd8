/*
 * Holds an optional name, a value with its Int color, and an optional description with its color,
 * all fixed at construction.
 */
package com.rentatro.smarthome.beans.device

data class WaterProcessProperty(
    val name:String?,
    val value:String,
    val valueColor:Int,
    val desc:String?=null,
    val descColor:Int?=null
)
