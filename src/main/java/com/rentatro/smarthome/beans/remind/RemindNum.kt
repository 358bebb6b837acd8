/*
 * Pairs a type string with a Long count; both are reassignable.
 */
package com.rentatro.smarthome.beans.remind

data class RemindNum(var type: String, var num: Long)
