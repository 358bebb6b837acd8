/*
 * Reply to an alarm edit: status plus the AlarmEditData result.
 */
package com.rentatro.smarthome.message.deviceAlarm

import com.rentatro.smarthome.beans.deviceAlarm.AlarmEditData

data class AlarmEditResponse(
    val status: String,
    val data: AlarmEditData
)
