/*
 * Wraps a status string together with a read-only list of Remind records.
 */
package com.rentatro.smarthome.beans.remind

data class RemindResponse(
    val status: String,
    val data: List<Remind>
)
