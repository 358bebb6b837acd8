/*
 * Pairs a status string with the repair order wrapped in RepairAddData.
 */
package com.rentatro.smarthome.beans.repair

data class RepairAddResponse(
    val status: String,
    val data: RepairAddData
)
