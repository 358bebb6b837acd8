/*
 * Response wrapper pairing a status string with non-null operation data.
 */
package com.rentatro.smarthome.beans.operate

data class OperateRecordResponse(
    val status: String,
    val data: OperationData
)
