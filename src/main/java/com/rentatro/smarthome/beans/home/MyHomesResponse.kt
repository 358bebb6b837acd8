/*
 * Pairs a status string with a MyRoomsData payload.
 */
package com.rentatro.smarthome.beans.home

data class MyHomesResponse(val status: String, val data: MyRoomsData)
