/*
 * Pairs a non-null status string with a list of LockRecord entries.
 */
package com.rentatro.smarthome.beans.safe

data class LockRecordResponse(
    val status: String,
    val data: List<LockRecord>
)
