/*
 * Holds ids, timestamps and a mutable list of MyRoom values named sorts; every field is nullable
 * and defaults to null.
 */
package com.rentatro.smarthome.beans.home

data class MyRoomsRes(
    val _id: String? = null,
    val homeId: String? = null,
    val userId: String? = null,
    val createdAt: String? = null,
    val sorts: MutableList<MyRoom>? = null,
    val updatedAt: String? = null
)
