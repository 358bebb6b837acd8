/*
 * Room with mutable id and name, plus enable and select flags that both default to false.
 */
package com.rentatro.smarthome.beans.mode

data class Room(
    var id:String,
    var name:String,
    var isEnable : Boolean = false,
    var isSelect: Boolean = false
)
