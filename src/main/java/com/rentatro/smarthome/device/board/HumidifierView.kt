/*
 * Shows a humidifier's target humidity on a circular slider and relays changes the user makes
 * there. initData reads the humidity, humidityState and switch properties of the device, or in
 * mode editing takes humidity and switch from the mode manager, then passes range, value, state
 * and connection to the slider. A change listener is installed once; it either saves the new
 * humidity into the mode draft or sends a "humidity" command through the hosting BaseActivity.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.beans.template.Property
import com.rentatro.smarthome.customview.CircleSliderView

class HumidifierView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    DeviceCustomView(context, attrs, defStyleAttr) {
    init {
        initView()
    }

    private fun initView() {
        mView = View.inflate(context, R.layout.device_board_humidifier, this)
    }


    override fun initData(data: Device, edit: Boolean) {
        super.initData(data, edit)
        val onOff:Property? = device.properties?.get("humidityState")
        val humidity:Property? = device.properties?.get("humidity")
        val swtich: Property? = device.properties?.get("switch")

        // Rotation is allowed only when the device is connected and its switch value is "1".
        var isOpen = device.connection == 1 && swtich?.value == "1"
        // Parses through Float so "45.6" becomes 45; a missing or non-numeric value gives 0.
        var humidityValue: Int = (humidity?.value?.toFloatOrNull()?.toInt()) ?: 0
        // In edit mode both the value and the open flag come from the mode draft, and the open
        // flag then ignores the connection.
        if(isModeEdit){
            humidityValue = MyApplication.modeManager.getDeviceProperty(device._id, "humidity")?.value?.toFloatOrNull()?.toInt() ?: 0
            isOpen = MyApplication.modeManager.getDeviceProperty(device._id, "switch")?.value == "1"
        }
        findViewById<CircleSliderView>(R.id.humControl).setCanRotate(isOpen)

        // humidityState is read the same way as humidity, e.g. "2.0" becomes 2, and defaults to 0
        // when absent.
        val state = if (onOff != null) onOff.value.toFloatOrNull()?.toInt() ?: 0 else 0 //处于加湿或除湿状态
        // Edit mode reports the device as connected (1) so the slider can be used offline.
        val connect = if (isModeEdit) 1 else device.connection
        // The last argument is always the live switch value, even in edit mode, unlike isOpen
        // above.
        findViewById<CircleSliderView>(R.id.humControl).setHumidity(
            MyApplication.deviceManager.freshAirType(device._id),
            humidity?.min?.toInt() ?: 0,
            humidity?.max?.toInt() ?: 0,
            humidityValue,
            state,
            connect,
            isModeEdit,
            swtich?.value == "1"
        )

        // The listener is attached only once, so repeated initData calls do not stack listeners;
        // it reads device and isModeEdit when it fires, so it follows the latest initData.
        if(!findViewById<CircleSliderView>(R.id.humControl).checkTempChangeListener())
            findViewById<CircleSliderView>(R.id.humControl).setOnTempChangeListener(object : CircleSliderView.OnTempChangeListener{
                override fun change(value: Int) {
                    if(isModeEdit){
                        MyApplication.modeManager.saveDeviceProperty(device._id, com.rentatro.smarthome.beans.mode.Property("humidity", value.toString()))
                    } else {
                        (context as BaseActivity).sendDeviceCommand(
                            device,
                            mutableListOf(CmdProperty("humidity", value))
                        )
                    }
                }
            })
    }
}
