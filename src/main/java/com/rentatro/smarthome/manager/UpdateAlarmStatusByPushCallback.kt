/*
 * Singleton ErrorResponse callback whose invoke does nothing.
 */
package com.rentatro.smarthome.manager

import com.rentatro.smarthome.beans.ErrorResponse

object UpdateAlarmStatusByPushCallback : ((ErrorResponse) -> Unit) {
    override operator fun invoke(p: ErrorResponse) {
    }
}
