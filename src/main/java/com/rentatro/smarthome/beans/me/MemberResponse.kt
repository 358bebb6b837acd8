/*
 * Pairs a status string with a non-null MemberData payload.
 */
package com.rentatro.smarthome.beans.me

data class MemberResponse(
    val status: String,
    val data: MemberData
)
