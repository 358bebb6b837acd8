package com.rentatro.smarthome.manager

// 默认属性名称常量
private object DefaultPropertyNames {
    /**
     * Each call builds a fresh array, so editing it changes no later result.
     */
    operator fun invoke(): Array<String> = arrayOf(
        "switch",    // 开关
        "mode",      // 模式
        "setTemp",   // 设定温度
        "speed",     // 速度
        "position",  // 位置
        "operate"    // 操作
    )
}
