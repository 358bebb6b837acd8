/*
 * Drives a circular temperature slider from a device's setTemp and roomTemp properties and sends
 * or stores the temperature the user picks. initData decides whether the slider may turn, using
 * live state or, in mode editing, values held by modeManager. It then sets the slider range and
 * values and attaches a change listener once. That listener writes to modeManager in mode editing
 * and otherwise sends a setTemp command through the hosting BaseActivity.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.customview.CircleSliderView

/**
 * 根据传入数据 更新界面
 */
class TemperatureView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : DeviceCustomView(context, attrs, defStyleAttr) {
    private fun initView() {
        mView = inflate(context, R.layout.device_board_temperature, this)
    }

    init {
        initView()
    }

    override fun initData(data: Device, edit: Boolean) {
        super.initData(data, edit)
        val setTemp = device.properties?.get("setTemp")
        val roomTemp = device.properties?.get("roomTemp")
        val switchOnOff = device.properties?.get("switch")
        val modeProperty = device.properties?.get("mode")
        // In the live case, the slider turns only while online (connection 1) and switched on.
        var couldRotate = device.connection == 1 && switchOnOff?.value == "1"
        var setTempVal = setTemp?.value
        // In mode editing, the stored switch replaces the live one, and a stored setTemp, if any,
        // replaces the live value.
        if (isModeEdit) {
            val devicePropertyInMode = MyApplication.modeManager.getDeviceProperty(device._id, "switch")
            couldRotate = devicePropertyInMode?.value == "1"
            MyApplication.modeManager.getDeviceProperty(device._id, "setTemp")?.let { setTempVal = it.value }
        }
        if (couldRotate && modeProperty?.translate != null) {
            // This starts from the live mode's index. Mode editing instead searches translate for
            // the entry whose value equals the stored mode, leaving -1 when none matches.
            var index = modeProperty.translateIndex
            if (isModeEdit) {
                val modePropertyInMode = MyApplication.modeManager.getDeviceProperty(device._id, "mode")
                if (modePropertyInMode != null) {
                    index = -1
                    for (i in modeProperty.translate.indices) {
                        if (modeProperty.translate[i].value == modePropertyInMode.value!!.toInt()) {
                            index = i
                            break
                        }
                    }
                }
            }
            // With a known mode index, the result of getDisableFromModeProperty for "setTemp"
            // becomes couldRotate.
            if (index != -1) {
                couldRotate = MyApplication.deviceManager.getDisableFromModeProperty(
                    modeProperty, index, "setTemp"
                )
            }
        }
        val connection = device.connection
        val setTempValue = setTempVal
        // The slider is left unchanged unless setTemp has a min and a value and roomTemp exists.
        // Past this check, max and roomTemp's value must also be non-null.
        if (setTemp?.min != null && setTempValue != null && roomTemp != null) {
            val min: Int
            val max: Int
            val setTempInt: Int
            val roomTempInt: Int
            // Type 2 values are parsed as floats and truncated, so "16.5" becomes 16. Other types
            // use toInt, which throws on a decimal string.
            if (setTemp.type == 2) {
                min = setTemp.min.toFloat().toInt()
                max = setTemp.max!!.toFloat().toInt()
                setTempInt = setTempValue.toFloat().toInt()
                roomTempInt = roomTemp.value!!.toFloat().toInt()
            } else {
                min = setTemp.min.toInt()
                max = setTemp.max!!.toInt()
                setTempInt = setTempValue.toInt()
                roomTempInt = roomTemp.value!!.toInt()
            }
            findViewById<CircleSliderView>(R.id.tempControl).setTemp(
                device.type, min, max, setTempInt, roomTempInt, connection, switchOnOff?.value == "1"
            )
            findViewById<CircleSliderView>(R.id.tempControl).canRotate = couldRotate
        }
        // Checking first stops repeated initData calls from registering another listener. The
        // lambda reads device and isModeEdit when it fires, so it follows later updates.
        if (!findViewById<CircleSliderView>(R.id.tempControl).checkTempChangeListener()) {
            findViewById<CircleSliderView>(R.id.tempControl).setOnTempChangeListener { temp ->
                if (isModeEdit) {
                    MyApplication.modeManager.saveDeviceProperty(
                        device._id, Property("setTemp", temp.toString())
                    )
                } else {
                    // 控制温度
                    (context as BaseActivity).sendDeviceCommand(
                        device, mutableListOf(CmdProperty("setTemp", temp))
                    )
                }
            }
        }
    }
}
