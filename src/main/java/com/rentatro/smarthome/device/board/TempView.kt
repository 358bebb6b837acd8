/*
 * Fills a device board card with either a PM2.5 reading plus air-quality text or a
 * temperature/humidity reading, depending on which properties the device reports. On each call,
 * initData looks up its views by id and picks one of three layouts: offline, PM2.5, or
 * temperature/humidity. It then tints the value text by the switch property. The offline case
 * returns before that tint step, so its colours are left as they were.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device

/**
 * 根据传入数据 更新界面
 */
class TempView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : DeviceCustomView(context, attrs, defStyleAttr) {

    init {
        initView()
    }

    private fun initView() {
        mView = inflate(context, R.layout.device_board_temp, this)
    }

    override fun initData(data: Device) {
        super.initData(data)
        // Properties are read from the inherited device field, not from the data argument.
        val switchOnOff = device.properties?.get("switch")
        val roomTemp = device.properties?.get("roomTemp")
        val humidityState = device.properties?.get("humidityState")
        val pm25 = device.properties?.get("pm2dot5")
        // Any connection value other than 1 counts as offline.
        if (device.connection != 1) {
            // 设备离线, 不显示数值, 显示 “设备离线”
            findViewById<TextView>(R.id.tvOffline).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlProperties).visibility = View.GONE
            return
        } else if (pm25 != null && humidityState != null) {
            findViewById<TextView>(R.id.tvOffline).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlProperties).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvLabelPm).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvQuality).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTempMark).visibility = View.GONE
            findViewById<TextView>(R.id.tvTempOrPmValue).text = pm25.value
            findViewById<TextView>(R.id.tvQuality).text =
                MyApplication.deviceManager.getQuality(pm25.value!!.toFloat().toInt())
            // The colour is applied only when getQualityColor returns a resource. Otherwise
            // tvQuality keeps whatever colour it had.
            MyApplication.deviceManager.getQualityColor(pm25.value!!.toFloat().toInt())?.let {
                findViewById<TextView>(R.id.tvQuality).setTextColor(
                    ContextCompat.getColor(
                        context, it
                    )
                )
            }
            findViewById<TextView>(R.id.tvLabelTempOrHum).text = "湿度 ${humidityState.value}%"
        } else {
            // 显示温湿度数值, 无前缀"设备离线"
            findViewById<TextView>(R.id.tvOffline).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlProperties).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvLabelPm).visibility = View.GONE
            findViewById<TextView>(R.id.tvQuality).visibility = View.GONE
            findViewById<TextView>(R.id.tvTempMark).visibility = View.VISIBLE
            var unit = ""
            var value = ""
            var label = ""
            // With both values, temperature takes the big number and humidity goes into the label.
            // With neither, unit, value and label stay empty strings.
            if (humidityState != null && roomTemp != null) {
                label = "湿度 ${humidityState.value}%"
                unit = context.getString(R.string.temp_unit)
                value = roomTemp.value!!
            } else if (humidityState != null) {
                label = "湿度"
                unit = "%"
                value = humidityState.value!!
            } else if (roomTemp != null) {
                label = "室温"
                unit = context.getString(R.string.temp_unit)
                value = roomTemp.value!!
            }
            findViewById<TextView>(R.id.tvTempMark).text = unit
            // 小数点后面的数值 改为 0.5 比例大小
            if (value.contains(".")) {
                val builder = SpannableString(value)
                builder.setSpan(
                    RelativeSizeSpan(0.5f),
                    value.indexOf("."),
                    value.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.tvTempOrPmValue).text = builder
            } else {
                findViewById<TextView>(R.id.tvTempOrPmValue).text = value
            }
            findViewById<TextView>(R.id.tvLabelTempOrHum).text = label
        }
        // switched off: values are greyed out
        if (switchOnOff?.value == "1") {
            findViewById<TextView>(R.id.tvTempOrPmValue)
                .setTextColor(ContextCompat.getColor(context, R.color.black_333333))
            findViewById<TextView>(R.id.tvTempMark)
                .setTextColor(ContextCompat.getColor(context, R.color.black_333333))
        } else {
            findViewById<TextView>(R.id.tvTempOrPmValue)
                .setTextColor(ContextCompat.getColor(context, R.color.gray_F5F5F5))
            findViewById<TextView>(R.id.tvTempMark)
                .setTextColor(ContextCompat.getColor(context, R.color.gray_F5F5F5))
            findViewById<TextView>(R.id.tvQuality)
                .setTextColor(ContextCompat.getColor(context, R.color.gray_F5F5F5))
        }
    }
}
