/*
 * Wraps a single required code string, immutable once constructed.
 */
package com.rentatro.smarthome.beans

data class MemberJoinInfo(
    val code: String
)
