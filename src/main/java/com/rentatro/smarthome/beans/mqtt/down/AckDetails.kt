/*
 * One device's entry in AckCmdPayload.details, with its numeric result and command outcomes.
 */
package com.rentatro.smarthome.beans.mqtt.down

data class AckDetails(
    val deviceId:       String?=null,
    val result:         Int?= null,
    val cmds:           List<AckDetailsCmd>?=null
)
