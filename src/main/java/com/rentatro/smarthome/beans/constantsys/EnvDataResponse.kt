/*
 * Pairs a required status string with one required EnvData payload.
 */
package com.rentatro.smarthome.beans.constantsys

data class EnvDataResponse(
    val status: String,
    val data: EnvData
)
