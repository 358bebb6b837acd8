package com.rentatro.smarthome.beans.deviceAlarm

/**
 * Body of ApiService.updateUnread.
 */
data class UnReadData(
    val infos: List<UnReadInfo>
)
