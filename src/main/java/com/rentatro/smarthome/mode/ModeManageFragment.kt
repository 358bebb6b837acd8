package com.rentatro.smarthome.mode

/**
 * Key for the run type value. It is visible only within this file.
 */
private const val RUN_TYPE = "runType"
