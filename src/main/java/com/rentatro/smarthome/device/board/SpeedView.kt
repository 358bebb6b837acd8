/*
 * Shows a device's fan speeds as a row of radio buttons, one per entry of the "speed" property's
 * translate list, and turns a selection into either a device command or a saved mode property.
 * initData decides whether the row is usable from the connection, the switch value, a fresh-air
 * timer and the rule for the current "mode", then calls addRadioButton for each speed. Buttons are
 * cached per device and speed key, so calling initData again refreshes the existing buttons
 * instead of adding more.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig
import q.rorbin.badgeview.DisplayUtil

class SpeedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    DeviceCustomView(context, attrs, defStyleAttr) {
    /**
     * Whether the buttons accept taps; reassigned on every initData call.
     */
    private var available = false
    /**
     * Greys the texts. Outside edit mode it follows the connection; in edit mode only the mode
     * rule below assigns it, so otherwise it keeps its earlier value.
     */
    private var disable = false
    /*保存设备属性对应按键*/
    private var radioButtonMap = mutableMapOf<String, View>()
    /**
     * In edit mode this decides which button addRadioButton checks.
     */
    private var modeSpeedProp: Property? = null//模式中的设备风速属性

    init {
        initView()
    }

    private fun initView() {
        val inflate = inflate(context, R.layout.device_board_speed, this)
        mView = inflate
    }

    override fun initData(data: Device, isModeEdit: Boolean) {
        super.initData(data, isModeEdit)
        val speed = device.properties?.get("speed")
        val switch = device.properties?.get("switch")
        val operate = device.properties?.get("operate")
        val properties = device.properties?.get("mode")

        // Usable only when connected (connection 1) and switched on ("1"); edit mode replaces this
        // check below.
        available = device.connection == 1 && switch?.value == "1"

        if (isModeEdit) {
            // In edit mode the connection is ignored and the switch value saved for the mode
            // decides.
            available =
                (MyApplication.modeManager.getDeviceProperty(device._id!!, "switch")?.value == "1")
            modeSpeedProp = MyApplication.modeManager.getDeviceProperty(device._id!!, "speed")
        } else {
            disable = device.connection != 1
        }

        // 新风设备处于定时运行时 风速设置无效
        if (data.type == DeviceConfig.Device_Type.FRESH_AIR.value) {
            // 如果操作命令是定时 则将风速设备设置为不可用
            val t = operate?.value
            // The timer entry's translate value as a string, so it can be compared with the
            // operate value; a match means the timer is running and speed cannot be set.
            val tt = operate?.translate?.find {
                it.key == "fa_operate_timer";// 定时
            }?.value?.toString()
            val isAway = t == tt
            if (operate != null && isAway) {
                available = false;
            }
        }
        // 根据当前运行模式 mode 判断风速是否可设置
        if (available && properties != null && properties.translate != null) {
            // Outside edit mode this is the device's current mode index; in edit mode it is the
            // index of the mode value saved for the mode, or -1 when none matches.
            var currIndex = properties.translateIndex
            if (isModeEdit) {
                currIndex = properties.translate?.indexOfFirst {
                    val value = it.value
                    val property = MyApplication.modeManager.getDeviceProperty(device._id!!, "mode")
                    val modeValue = property?.value
                    modeValue != null && value == modeValue.toInt()
                }!!
            }
            if (currIndex != -1) {
                // The returned flag becomes available and its opposite becomes disable, so this
                // mode rule overrides the earlier checks.
                available = MyApplication.deviceManager.getDisableFromModeProperty(
                    properties,
                    currIndex,
                    "speed"
                )
                disable = !available
            }
        }
        if (disable) {
            findViewById<TextView>(R.id.tvSpeed).setTextColor(ContextCompat.getColor(context, R.color.gray_CACACA))
        } else {
            findViewById<TextView>(R.id.tvSpeed).setTextColor(ContextCompat.getColor(context, R.color.gray_666666))
        }
        // Button order follows the translate list; the entry at speed.translateIndex starts
        // checked.
        speed?.translate?.let {
            if (it.isNotEmpty()) {
                it.forEachIndexed { index, translate ->
                    addRadioButton(Speed(translate.key, translate.value, translate.zh_CN), index == speed.translateIndex, index)
                }
            }
        }
    }

    private fun addRadioButton(speed: Speed, isChecked: Boolean, index: Int) {
        var radioButton: RadioButton
        val key = device._id + "_" + speed.key
        if (radioButtonMap[key] == null) {
            //创建
            radioButton = RadioButton(context)
            // The list position becomes the view id inside the RadioGroup.
            radioButton.id = index
            // 设置按钮参数
            val layoutParams = RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // 宽度为填充父控件
                ViewGroup.LayoutParams.WRAP_CONTENT, // 高度为包裹内容
                1f
            )
            // Hides the radio circle; the top compound drawable set below shows the state instead.
            radioButton.setButtonDrawable(null as Drawable?)
            radioButton.setTextColor(ContextCompat.getColor(context, R.color.gray_555555))
            radioButton.isSingleLine = true
            val autoSizeTextSizes = context.resources.getIntArray(R.array.auto_size_text_sizes_code_speed)
            TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(radioButton, autoSizeTextSizes, TypedValue.COMPLEX_UNIT_SP)
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)

            radioButton.gravity = Gravity.CENTER
            radioButton.layoutParams = layoutParams
            // Also fires when isChecked is set at the end of addRadioButton. The value comparison
            // keeps that from re-saving or re-sending the speed already in place, and unchecked
            // events are ignored.
            radioButton.setOnCheckedChangeListener { buttonView, isChecked ->
                val editMode = isModeEdit
                if (editMode) {
                    // Read at tap time rather than from the field, so the comparison uses the
                    // latest saved value.
                    val modeSpeedProp = MyApplication.modeManager.getDeviceProperty(device._id!!, "speed")
                    //如果勾上为true 值不一样就保存
                    if (isChecked && available && speed.value.toString() != modeSpeedProp?.value)
                        MyApplication.modeManager.saveDeviceProperty(
                            device._id!!,
                            Property(
                                "speed",
                                speed.value.toString()
                            )
                        )
                } else {
                    if (!isModeEdit) {
                        val property = device.properties?.get("speed")
                        if (isChecked && available && speed.value.toString() != property?.value)// 只有选中并且需要更新(value不同) 才更新
                            (context as BaseActivity).sendDeviceCommand(
                                device,
                                mutableListOf(CmdProperty("speed", speed.value))
                            )
                    }
                }
            }
            if (device.type == DeviceConfig.Device_Type.AIR_COND.value) {
                radioButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_speed_air_cond, 0, 0)
            } else {
                radioButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_speed_fresh_air, 0, 0)
            }
            radioButton.compoundDrawablePadding = DisplayUtil.dp2px(context, 10f)
            findViewById<RadioGroup>(R.id.radioGroupSpeed).addView(radioButton)
            radioButtonMap[key] = radioButton
        } else {
            radioButton = radioButtonMap[key] as RadioButton
        }
        // Runs for new and cached buttons alike, refreshing the text, colour, enabled and checked
        // state.
        radioButton.text = speed.text
        if (disable) {
            radioButton.setTextColor(ContextCompat.getColor(context, R.color.gray_CACACA))
        } else {
            radioButton.setTextColor(ContextCompat.getColor(context, R.color.gray_666666))
        }
        radioButton.isEnabled = available
        // E.g. with a saved speed of "3", the button whose value is 3 is checked and the device's
        // own translateIndex is skipped; with nothing saved, isChecked is used.
        if (isModeEdit) {
            val value = speed.value
            val modeValue = modeSpeedProp?.value
            if (modeValue != null) {
                radioButton.isChecked = value == modeValue.toInt()
                return
            }
        }
        radioButton.isChecked = isChecked
    }

    /**
     * One translate entry: key for the cache, value to send or save, text to show.
     */
    data class Speed(val key: String, val value: Int, val text: String)


}
