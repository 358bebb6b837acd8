package com.rentatro.smarthome.beans.mode

/**
 * 频率
 */
data class Frequency(var title: Int, var check: Boolean, var value: Int)
