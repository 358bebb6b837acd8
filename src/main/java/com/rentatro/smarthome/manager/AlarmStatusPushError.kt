/*
 * Holds a handler for alarm push errors that ignores them.
 */
package com.rentatro.smarthome.manager

import com.rentatro.smarthome.beans.ErrorResponse

val AlarmStatusPushError: (ErrorResponse) -> Unit = { error ->
}
