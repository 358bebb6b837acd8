/*
 * Pairs a status string with a payload that holds the list of modes.
 */
package com.rentatro.smarthome.beans.scene

data class ModeResponse(val status: String, val data: ModeRes)
