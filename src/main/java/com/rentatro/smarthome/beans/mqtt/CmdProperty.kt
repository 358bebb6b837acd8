/*
 * Name and integer value pair, both mutable, with data class equality and copy.
 */
package com.rentatro.smarthome.beans.mqtt

data class CmdProperty(
    var name: String,
    var value: Int,
)
