/*
 * A brightness slider for a device board. initData picks the track colour, whether the slider is
 * usable and its start position. It reads them from the device's properties, or from
 * MyApplication.modeManager in mode edit. The SeekBar listener keeps currentProgress, which is
 * never below 1. On release, the listener either saves the chosen values to the mode manager or
 * sends them as a device command. color and isSendColor are set by initData and read by the
 * listener, so initData must run before the user drags.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import kotlinx.android.synthetic.main.device_board_brightness.view.*
import q.rorbin.badgeview.DisplayUtil
import java.util.ArrayList
import java.util.Locale

class BrightnessView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : DeviceCustomView(context, attrs, defStyleAttr) {
    //当前位置
    private var currentProgress = 1
    /**
     * Six hex digits of RGB with no '#'. It starts as FFB231 and is replaced by a non-zero
     * origColor.
     */
    var color: String
    var available: Boolean = false
    /**
     * Set to true only when a non-zero origColor was found. It then makes the release handler also
     * send color and origColor.
     */
    var isSendColor: Boolean = false

    init {
        initView()
        color = "FFB231"
    }

    private fun initView() {
        mView = View.inflate(context, R.layout.device_board_brightness, this)
        thumbTextSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // A progress of 0 is clamped to 1, so the shown and sent brightness is never 0%.
                if (progress == 0){
                    currentProgress =1
                }else{
                    currentProgress = progress
                }
                thumbTextSeekBar.setThumbText("${currentProgress}%")
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // In mode edit nothing is sent: brightness, and colour when isSendColor is set, are
            // saved to the mode manager. Otherwise the whole list goes out through the context,
            // which must be a BaseActivity or the cast throws.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val properties = ArrayList<CmdProperty>()
                if (isSendColor) {
                    val cColor = getColor10ByBrightness(color, currentProgress)
                    properties.add(CmdProperty("color", cColor))
                    // With brightness 100 every channel is unchanged, so this is color as a
                    // decimal int.
                    val origRgb10 = getColor10ByBrightness(color, 100)
                    properties.add(CmdProperty("origColor",origRgb10 ))
                    if (isModeEdit) {
                        MyApplication.modeManager.saveDeviceProperty(device._id, Property("color", cColor.toString()))
                        MyApplication.modeManager.saveDeviceProperty(device._id, Property("origColor",origRgb10.toString() ))
                    }
                }
                properties.add(CmdProperty("brightness", currentProgress))
                if (isModeEdit) {
                    MyApplication.modeManager.saveDeviceProperty(device._id, Property("brightness", currentProgress.toString()))
                }else{
                    (context as BaseActivity).sendDeviceCommand(device,properties)
                }
            }

        })
    }

    /**
     * 根据不透明度计算rgb各值变化得到的颜色值(10进制)
     */
    fun getColor10ByBrightness(color: String, brightness: Int): Int {
        // Scales each channel by brightness percent with integer division. For example, "FFB231"
        // at 50 gives r 127, g 89 and b 24.
        val r = color.substring(0..1).toInt(16) * brightness / 100
        val g = color.substring(2..3).toInt(16) * brightness / 100
        val b = color.substring(4..5).toInt(16) * brightness / 100
        val rR = r.toString(16).let { if (it.length < 2) "0" + it else it }
        val gR = g.toString(16).let { if (it.length < 2) "0" + it else it }
        val bR = b.toString(16).let { if (it.length < 2) "0" + it else it }
        // Each channel is padded to two digits before joining; without it a channel below 16 would
        // shift the others. The example gives "7f5918", which is 8345880.
        return (rR + gR + bR).toInt(16)

    }

    /**
     * Keeps only the red, green and blue bytes as two uppercase hex digits each; any alpha in the
     * int is dropped.
     */
    fun colorHex(color: Int): String {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return String.format(Locale.getDefault(), "%02X%02X%02X", r, g, b)
    }

    override fun initData(data: Device, isEdit: Boolean) {
        super.initData(data, isEdit)

        //获取原始颜色
        val propertyC = device!!.properties?.get("origColor")
        val propertyS = device!!.properties?.get("switch")
        // Usable only when connected (connection 1) and switched on. In mode edit this is replaced
        // by the saved switch value alone.
        available = device!!.connection == 1 && propertyS?.value == "1"
        if (isModeEdit) {
            val switchProperty = MyApplication.modeManager.getDeviceProperty(device._id, "switch")
            available = switchProperty?.value == "1"
        }
        // An origColor of 0 is treated as absent, so the default colour stays in use. A saved mode
        // origColor overrides it only when non-zero.
        if (propertyC?.value != null && propertyC.value.toInt() != 0) {
            color = colorHex(propertyC.value.toInt())
            if (isModeEdit){
                val deviceProperty = MyApplication.modeManager.getDeviceProperty(device._id,"origColor")
                if (!(deviceProperty == null || deviceProperty.value.toInt() == 0)){
                    color = colorHex(deviceProperty.value.toInt())
                }
            }
            isSendColor = true
        }
        // Three identical stops give a solid track with rounded corners.
        val colors = intArrayOf(Color.parseColor("#$color"), Color.parseColor("#$color")
                , Color.parseColor("#$color"))
        var gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
        gd.cornerRadius = DisplayUtil.dp2px(context, 5f).toFloat()//设置四个角
        gd.gradientType = GradientDrawable.LINEAR_GRADIENT //渐变样式：线性渐变


        thumbTextSeekBar.seekBar.progressDrawable = gd


        //设置初始进度
        var brightness = device!!.properties?.get("brightness")?.value?.toInt() ?: 100
        if (isModeEdit) {
            brightness = MyApplication.modeManager.getDeviceProperty(device._id, "brightness")?.value?.toInt() ?: 100
        }
        // A stored 1 is written only when the bar is not already at 0. A bar left at 0 stays
        // there, and the listener already shows it as 1%.
        if (brightness == 1) {
            if (thumbTextSeekBar.seekBar.progress != 0) {
                thumbTextSeekBar.seekBar.progress = brightness
            }
        } else {
            thumbTextSeekBar.seekBar.progress = brightness
        }
        //如果不可用 不让其操作
        if (!available) {
            // When disabled, the thumb is swapped for a transparent drawable and the percentage
            // label is hidden.
            thumbTextSeekBar.seekBar.isEnabled = false
            thumbTextSeekBar.seekBar.thumb = ContextCompat.getDrawable(context, R.drawable.brightness_circle_trans)
            thumbTextSeekBar.tvThumb.visibility = View.INVISIBLE

        } else {
            thumbTextSeekBar.seekBar.isEnabled = true
            thumbTextSeekBar.seekBar.thumb = ContextCompat.getDrawable(context, R.drawable.brightless_circle_white)
            thumbTextSeekBar.tvThumb.visibility = View.VISIBLE
            //滑块增加游标
            thumbTextSeekBar.setThumbText("${brightness}%")
            // Posted, so the label is attached on a later pass of the UI thread's message queue,
            // after initData returns.
            thumbTextSeekBar.post {
                thumbTextSeekBar.tvThumb.attachToSeekBar(thumbTextSeekBar.seekBar)

            }
        }
    }
}
