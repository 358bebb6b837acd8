/*
 * Shows a device's on/off button and toggles it. initData takes the current value from the device,
 * or during mode editing from the mode's saved value, and then styles the button or shows an
 * offline label. A tap either saves the opposite value into the mode and restyles the button at
 * once, or sends a switch command to the device.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import org.greenrobot.eventbus.EventBus

class SwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    DeviceCustomView(context, attrs, defStyleAttr) {

    init {
        initView()
    }

    private fun initView() {
        val inflate = inflate(context, R.layout.device_board_switch, this)
        mView = inflate
    }

    override fun initData(data: Device, isModeEdit: Boolean) {
        super.initData(data, isModeEdit)
        var switch = device.properties?.get("switch")?.value
        if (isModeEdit) {// 编辑状态下switch 的值是模式保存的值
            switch = MyApplication.modeManager.getDeviceProperty(device._id!!, "switch")?.value
        }
        // While a mode is being edited, an offline device still shows its button, so its saved
        // value can be set.
        if (device.connection != 1 && !isModeEdit) {//离线 && 不是在模式编辑下 才显示离线
            findViewById<TextView>(R.id.tvOffline).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.btSwitch).visibility = View.GONE
        } else {
            if (switch == "1") {
                setSwitchView(true)
            } else {
                setSwitchView(false)
            }
        }
        // Set on each initData call, replacing the previous listener, so a tap inverts the switch
        // value captured by the latest call.
        findViewById<ImageButton>(R.id.btSwitch).setOnClickListener {
            // E.g. a switch of "1" gives 0; anything else, including null, gives 1.
            val value = if (switch == "1") 0 else 1// 期望设置的值 // 和当前值相反
            // Outside editing only the command is sent; that branch changes neither the view nor
            // the captured value.
            if (isModeEdit) {
                MyApplication.modeManager.saveDeviceProperty(
                    device._id!!,
                    Property("switch", (value).toString())
                )
                setSwitchView(value == 1)
                // Keeps the captured value in step so the next tap toggles back.
                switch = value.toString()
                EventBus.getDefault().post(MessageWrap.getInstance("mode_prop_update"))
            } else {
                (context as BaseActivity).sendDeviceCommand(
                    device,
                    mutableListOf(CmdProperty("switch", value))
                )
            }
        }
    }

    /**
     * Both states hide the offline label and show the button, undoing the offline layout from
     * initData; only the background and tint differ.
     */
    private fun setSwitchView(value: Boolean) {
        if (value) {
            findViewById<ImageButton>(R.id.btSwitch).setBackgroundResource(R.drawable.bg_corner_border_24_4f)
            findViewById<ImageButton>(R.id.btSwitch).setColorFilter(ContextCompat.getColor(context, R.color.black_4F4F4F))
            findViewById<TextView>(R.id.tvOffline).visibility = View.GONE
            findViewById<ImageButton>(R.id.btSwitch).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.btSwitch).setBackgroundResource(R.drawable.bg_corner_border_24_da)
            findViewById<ImageButton>(R.id.btSwitch).setColorFilter(ContextCompat.getColor(context, R.color.gray_da))
            findViewById<TextView>(R.id.tvOffline).visibility = View.GONE
            findViewById<ImageButton>(R.id.btSwitch).visibility = View.VISIBLE
        }
    }


}
