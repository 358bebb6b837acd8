/*
 * Wraps either a header title or an Alarm as one row of the sectioned list.
 */
package com.rentatro.smarthome.message.deviceAlarm

import com.chad.library.adapter.base.entity.SectionEntity
import java.io.Serializable

data class DeviceAlarmSection(override val isHeader: Boolean, val obj: Any) : SectionEntity, Serializable
