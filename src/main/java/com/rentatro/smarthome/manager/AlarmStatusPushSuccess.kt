/*
 * Holds a handler for pushed alarm lists that ignores them.
 */
package com.rentatro.smarthome.manager

import com.rentatro.smarthome.beans.deviceAlarm.Alarm

val AlarmStatusPushSuccess: (List<Alarm>) -> Unit = { data ->
}
