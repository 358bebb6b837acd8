package com.rentatro.smarthome.mode

/**
 * Key for the list type. The adapter acts only on "manual" and "auto".
 */
private const val RUN_TYPE = "runType"//展示的模式列表的类型
