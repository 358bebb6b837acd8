/*
 * Carries only the home ID string, with no other fields.
 */
package com.rentatro.smarthome.beans.me

data class MemberLeaveHomeInfo(
    val homeId: String
)
