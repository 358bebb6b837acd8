/*
 * Optional CmdDetail list; as a non-data class, equality is by reference.
 */
package com.rentatro.smarthome.beans.mqtt

class Payload(
    val cmds: List<CmdDetail>? = null
)
