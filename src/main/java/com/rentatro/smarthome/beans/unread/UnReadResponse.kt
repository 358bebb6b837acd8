package com.rentatro.smarthome.beans.unread

data class UnReadResponse(
    val data: UnReadCounts
)
