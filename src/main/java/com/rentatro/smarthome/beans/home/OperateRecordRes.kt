/*
 * Has the same fields as MyRoomsRes, but its sorts list holds OperateRecord entries; every field
 * is nullable and defaults to null.
 */
package com.rentatro.smarthome.beans.home

data class OperateRecordRes(
    val _id: String? = null,
    val homeId: String? = null,
    val userId: String? = null,
    val createdAt: String? = null,
    val sorts: MutableList<OperateRecord>? = null,
    val updatedAt: String? = null
)
