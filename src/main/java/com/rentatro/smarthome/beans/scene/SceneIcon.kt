/*
 * Pairs a name with an Int icon value, and both can be reassigned.
 */
package com.rentatro.smarthome.beans.scene

data class SceneIcon(var name:String, var icon:Int)
