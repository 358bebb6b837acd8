/*
 * Serializable name and value pair; only the value can be reassigned after construction.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class Property(val name:String, var value:String):Serializable
