/*
 * Gives each device category the string key stored in its value property.
 */
package com.rentatro.smarthome.config

object DeviceConfig {
    /**
     * Most keys are the lowercase constant name, but ZIGBEE_SENSOR uses sensor, SENSOR_GAS
     * gasAlarm and SENSOR_WATER waterLeakAlarm, so match on value rather than deriving it from the
     * name.
     */
    enum class Device_Type(val value: String) {
        AIR_COND("air_cond"), FLOOR_HEAT("floor_heat"), FRESH_AIR("fresh_air"),
        DEHUMIDIFIER("dehumidifier"), AIR_HUMIDIFIER("air_humidifier"),
        ZIGBEE_GATEWAY("zigbee_gateway"),ZIGBEE_SENSOR("sensor"),
        MISC_DEVICE("misc_device"),CAMERA("camera"),LOCK("lock"),
        WATER_PROCESS("water_process"),CURTAIN("curtain"),
        BULB("bulb"), SPEAKER("speaker"), SENSOR_GAS("gasAlarm"),
        SENSOR_WATER("waterLeakAlarm"), SECURITY("security"), SAFE("safe"), MISCELLANEOUS("miscellaneous")
    }
}
