/*
 * Pairs a recordType string with a recordId string, both required and non-null.
 */
package com.rentatro.smarthome.beans.home

data class OperateRecord(
    val recordType: String,
    val recordId: String
)
