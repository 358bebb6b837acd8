/*
 * Immutable pair of home id and code strings, compared by value.
 */
package com.rentatro.smarthome.beans

data class OwnerJoinInfo(val homeId:String, val code:String)
