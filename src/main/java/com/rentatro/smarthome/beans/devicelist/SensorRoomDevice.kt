package com.rentatro.smarthome.beans.devicelist

// 用来存储房间和该房间所有传感器的id
data class SensorRoomDevice(val room:String,val deviceIds: List<String>)
