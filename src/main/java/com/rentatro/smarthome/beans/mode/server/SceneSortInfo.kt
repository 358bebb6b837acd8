/*
 * Carries a home id together with an ordered list of id strings.
 */
package com.rentatro.smarthome.beans.mode.server

data class SceneSortInfo(
    val homeId: String,
    val ids: List<String>
)
