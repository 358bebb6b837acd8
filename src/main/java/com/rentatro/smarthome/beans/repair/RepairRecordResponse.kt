/*
 * Pairs a status string with the record list held by RepairRecordData.
 */
package com.rentatro.smarthome.beans.repair

data class RepairRecordResponse(
    val status: String,
    val data: RepairRecordData,
)
