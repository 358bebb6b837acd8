/*
 * Holds a handler for pushed reminder maps that ignores them.
 */
package com.rentatro.smarthome.manager

import com.rentatro.smarthome.beans.remind.ReminderUI

val AlarmStatusPushReminders: (Map<String, ReminderUI>) -> Unit = { reminders ->
}
