package com.rentatro.smarthome.manager

//获取默认的设备显示
val deviceDefaultProperties by lazy { arrayOf("switch","mode","setTemp","speed","position","operate") }
