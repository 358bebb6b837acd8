/*
 * Pairs a status string with one non-null InviteCodeData payload.
 */
package com.rentatro.smarthome.beans.me

data class InviteCodeResponse(
    var status: String,
    var data: InviteCodeData
)
