/*
 * Shows the low-protection prompt for a device's "setProt" property and lets the user turn it on
 * by tapping the text. initData styles the text and the icon from the connection state and the
 * current setProt value. The click handler reads setProt again at tap time and sends setProt = 1
 * only outside mode editing and only while the value is "0".
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device

class ProtView @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyleAttr : Int = 0) : DeviceCustomView(context, attrs, defStyleAttr) {

    init {
        initView()
    }

    private fun initView() {
        val root = View.inflate(context, R.layout.device_board_prot, this)
        mView = root
        // The tap does not check the connection. It relies on the device's setProt value read when
        // the tap happens.
        findViewById<TextView>(R.id.fhProtectText).setOnClickListener {
            if (!isModeEdit) {
                if (device.properties?.get("setProt")?.value == "0") {
                    (context as BaseActivity).sendDeviceCommand(device, mutableListOf(
                            CmdProperty("setProt", 1)
                    ))
                }

            }
        }
    }

    override fun initData(data: Device, edit: Boolean) {
        super.initData(data, edit)
        // Availability here depends only on connection == 1. No switch state is considered.
        val available = device.connection == 1
        val protProp = device.properties?.get("setProt")
        val setProt = protProp?.value
        val desText = context.getString(R.string.fh_low_protect_des2)
        // Plain gray text appears when protection is already "1" or the device is offline. For
        // example, setProt "0" with connection 1 falls to the underlined orange prompt.
        if (setProt == "1" || !available) {
            findViewById<TextView>(R.id.fhProtectText).text = desText
            findViewById<TextView>(R.id.fhProtectText).setTextColor(ContextCompat.getColor(context, R.color.gray_999999))
        } else {
            val spannableString = SpannableString(desText)
            val underlineSpan = UnderlineSpan() // 创建下划线样式
            // The underline spans the whole description, from 0 to its length.
            spannableString.setSpan(underlineSpan, 0, desText.length, 0) // 应用下划线样式
            findViewById<TextView>(R.id.fhProtectText).text = spannableString
            findViewById<TextView>(R.id.fhProtectText).setTextColor(ContextCompat.getColor(context, R.color.orange_FFB231))
        }
        // The icon shows on only when setProt is "1" and the device is connected. An offline
        // device shows the off icon even when setProt is "1".
        if (setProt == "1" && available) {
            findViewById<ImageView>(R.id.fhProtectIcon).setBackgroundResource(R.drawable.device_board_floorheat_prot_on)
        } else {
            findViewById<ImageView>(R.id.fhProtectIcon).setBackgroundResource(R.drawable.device_board_floorheat_prot_off)
        }
    }

}
