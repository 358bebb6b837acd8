/*
 * Shows the two choices (timer and manual) of a device's "operate" property and applies a tap
 * either as a live device command or, in mode editing, as a saved mode property. initData fills
 * the shared fields (availability, current value and the two Translate entries) and styles each
 * choice. setValueOnClick then reads those same fields when a choice is tapped, so taps before
 * initData do nothing because available starts false. In mode editing the switch state and the
 * current value come from MyApplication.modeManager instead of the device's live properties, and
 * the connection state is not checked.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.beans.template.Translate

import org.greenrobot.eventbus.EventBus

class OperateView @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyleAttr : Int = 0) : DeviceCustomView(context, attrs, defStyleAttr) {

    /**
     * Translate entry for the timer choice, looked up by key in initData; null hides its row.
     */
    private var auto : Translate? = null
    /**
     * Operate value currently in effect, used both to highlight a choice and to ignore a tap on
     * it.
     */
    private var currentValue : Int? = null
    private var manual : Translate? = null
    /**
     * Stays false until initData finds the switch on, which blocks every tap.
     */
    private var available = false

    init {
        initView()
    }

    private fun initView() {
        val root = View.inflate(context, R.layout.device_board_operate, this)
        mView = root
        findViewById<LinearLayout>(R.id.llAuto).setOnClickListener { setValueOnClick(auto?.value) }
        findViewById<LinearLayout>(R.id.llHandle).setOnClickListener { setValueOnClick(manual?.value) }
    }

    fun setValueOnClick(setValue : Int?) {
        // For example, with currentValue 2 and manual.value 2, tapping the manual row returns here
        // and sends nothing.
        if (!available || setValue == null || setValue == currentValue)
            return
        if (isModeEdit) {
            // Mode editing stores the value as a string under "operate" and then posts
            // "mode_prop_update" so that listeners on EventBus can refresh.
            MyApplication.modeManager.saveDeviceProperty(device._id, Property("operate", setValue.toString()))
            EventBus.getDefault().post(MessageWrap.getInstance("mode_prop_update"))
        } else {
            (context as BaseActivity).sendDeviceCommand(device, mutableListOf(CmdProperty("operate", setValue)))
        }
    }

    /**
     * The super call comes first. Everything below reads device and isModeEdit, not the data and
     * edit parameters.
     */
    override fun initData(data: Device, edit: Boolean) {
        super.initData(data, edit)
        // Live view needs connection == 1 and switch "1". Mode editing only needs the mode's
        // stored switch to be "1".
        available = if (!isModeEdit) {
            device.connection == 1 && device.properties?.get("switch")?.value == "1"
        } else {
            MyApplication.modeManager.getDeviceProperty(device._id, "switch")?.value == "1"
        }
        // The stored value is a string, and toInt needs it to hold an integer.
        currentValue = device.properties?.get("operate")?.value?.toInt()
        if (isModeEdit) {
            // In mode editing this replaces the live value. If the mode has no stored value it
            // becomes null, so no choice is highlighted.
            currentValue = MyApplication.modeManager.getDeviceProperty(device._id, "operate")?.value?.toInt()
        }
        // Both choices come from the operate property's translate list, matched by key. Each row's
        // label is the entry's zh_CN text.
        auto = device.properties?.get("operate")?.translate?.firstOrNull { it.key == "fa_operate_timer" }
        manual = device.properties?.get("operate")?.translate?.firstOrNull { it.key == "fa_operate_manual" }
        if (auto != null) {
            findViewById<LinearLayout>(R.id.llAuto).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAuto).text = auto?.zh_CN
            // The green focused style appears only when the device is available and the value
            // matches. Every other case falls back to the gray normal style.
            if (available) {
                if (currentValue == auto?.value) {
                    findViewById<ImageView>(R.id.ivAuto).setImageResource(R.drawable.device_board_fa_auto_focused)
                    findViewById<TextView>(R.id.tvAuto).setTextColor(ContextCompat.getColor(context, R.color.green_73C373))
                } else {
                    findViewById<ImageView>(R.id.ivAuto).setImageResource(R.drawable.device_board_fa_auto_normal)
                    findViewById<TextView>(R.id.tvAuto).setTextColor(ContextCompat.getColor(context, R.color.gray_666666))
                }
            } else {
                findViewById<ImageView>(R.id.ivAuto).setImageResource(R.drawable.device_board_fa_auto_normal)
                findViewById<TextView>(R.id.tvAuto).setTextColor(ContextCompat.getColor(context, R.color.gray_666666))
            }
        } else {
            findViewById<LinearLayout>(R.id.llAuto).visibility = View.GONE
        }
        // The manual row follows the same rules as the timer row, using the handled drawables.
        if (manual != null) {
            findViewById<LinearLayout>(R.id.llHandle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvHandle).text = manual?.zh_CN
            if (available) {
                if (currentValue == manual?.value) {
                    findViewById<ImageView>(R.id.ivHandle).setImageResource(R.drawable.device_board_fa_handled_focused)
                    findViewById<TextView>(R.id.tvHandle).setTextColor(ContextCompat.getColor(context, R.color.green_73C373))
                } else {
                    findViewById<ImageView>(R.id.ivHandle).setImageResource(R.drawable.device_board_fa_handled_normal)
                    findViewById<TextView>(R.id.tvHandle).setTextColor(ContextCompat.getColor(context, R.color.gray_666666))
                }
            } else {
                findViewById<ImageView>(R.id.ivHandle).setImageResource(R.drawable.device_board_fa_handled_normal)
                findViewById<TextView>(R.id.tvHandle).setTextColor(ContextCompat.getColor(context, R.color.gray_666666))
            }
        } else {
            findViewById<LinearLayout>(R.id.llHandle).visibility = View.GONE
        }
    }

}
