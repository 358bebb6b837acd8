/*
 * One command in AckDetails.cmds, with a name, a string value and a numeric reason, each optional.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class AckDetailsCmd(
    val cmd:     String? = null,
    val value:   String? = null,
    val reason:  Int?=null
)
