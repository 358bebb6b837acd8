/*
 * Like AckDetailsCmd but with an integer value; listed in AckModeDevice.cmds.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class AckModeDevCmd(
    val cmd: String? = null,
    val value: Int? = null,
    val reason: Int? = null
)
