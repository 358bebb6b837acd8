/*
 * Pairs a room string with one device id string.
 */
package com.rentatro.smarthome.beans.devicelist

data class RoomDevice(val room:String,val deviceId:String)
