/*
 * Shows a cancel-timer control for a device. initData keeps the device's "operate" property, and a
 * tap outside mode editing sends an operate command with the value of its "fa_operate_manual"
 * entry.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.beans.template.Property

class SpeedViewAuto @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    DeviceCustomView(context, attrs, defStyleAttr) {
    /**
     * Null until initData runs; while it is null or lacks the manual entry, a tap sends nothing.
     */
    private var operateProp: Property? = null

    init {
        initView()
    }

    private fun initView() {
        mView = inflate(context, R.layout.device_board_speed_auto, this)

        // During mode editing the tap does nothing.
        findViewById<TextView>(R.id.tvCancelTimer).setOnClickListener {
            if(!isModeEdit) {
            val cancelTimerValue =
                operateProp?.translate?.find { it.key == "fa_operate_manual" }?.value
            if (cancelTimerValue != null) {
                (context as BaseActivity).sendDeviceCommand(
                    device,
                    mutableListOf(CmdProperty("operate", cancelTimerValue))
                )
            }
        }
        }
    }

    override fun initData(data: Device, edit: Boolean) {
        super.initData(data, edit)
        operateProp = device.properties?.get("operate")
    }


}
