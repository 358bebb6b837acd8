package com.rentatro.smarthome.mode

//用于提供调节设备状态的辅助数据
data class InputDevicePropRange(
   var max: Int,
   var min: Int,
   var unit: Int,
   var step: Int,
   var range: List<String>,
)
