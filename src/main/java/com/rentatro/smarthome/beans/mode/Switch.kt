/*
 * Serializable name and value pair, shaped like Property; only the value can be reassigned.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class Switch(val name:String, var value:String): Serializable
