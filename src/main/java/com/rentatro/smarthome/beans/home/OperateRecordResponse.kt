/*
 * Pairs a non-null status string with an OperateRecordData, whose own res may still be null.
 */
package com.rentatro.smarthome.beans.home

data class OperateRecordResponse(
    val status: String,
    val data: OperateRecordData
)
