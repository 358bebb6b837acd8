package com.rentatro.smarthome.beans.mode

/**重复周期*/
data class ModeRepeatUI(
    var title:Int,
    var repeat: ModeRepeat,
    var check: Boolean? = false
)
