/*
 * Pairs a name with an integer icon; both fields are reassignable.
 */
package com.rentatro.smarthome.beans.mode

data class SceneIcon(
    var name:String,
    var icon:Int
)
