package com.rentatro.smarthome.beans.template

/**
 * Bounds stay strings; value, valueList and translateIndex sit outside equals and copy.
 */
data class Property(
        val name: String,
        //数据类型， 1: bool, 2: enum, 3: int, 4: long
        val type: Int,
        val min: String,
        val max: String,
        val alarmMin: String,
        val alarmMax: String,
        // 是否可控， 1: 可控， -1: 不可控
        val access: Int,
        // 是否为告警属性， 1: 是告警属性， -1: 不是告警属性
        val isAlarm: Int,
        val translate: List<Translate>? = ArrayList()
) {
    //属性值
    var value: String = "0"

    //属性值集合  enum类型时
    var valueList: MutableList<String> = arrayListOf()

    //枚举值 翻译下标
    var translateIndex = -1

    /**
     * The label reads PropertyInfo, and valueList is not printed.
     */
    override fun toString(): String {
        return "PropertyInfo(name='$name', type=$type, min=$min, max=$max, alarmMin=$alarmMin, alarmMax=$alarmMax, access=$access, isAlarm=$isAlarm, translate=$translate, value=$value, translateIndex=$translateIndex)"
    }


}
