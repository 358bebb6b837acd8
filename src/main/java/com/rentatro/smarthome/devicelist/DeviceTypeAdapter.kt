/*
 * Renders a sectioned list for one device category. Floor headers show the floor name. Each device
 * row is drawn from the device's entry in the global device map, found by the row's deviceId. A
 * row uses one of two layouts: a switchable one with name, property summary, power toggle, alarm
 * and protection icons, or a switchless one with open, pause and close buttons. A device is
 * offline whenever its connection value is anything other than 1; offline rows get the offline
 * name text in gray and have their controls hidden. Taps on the power icon and the curtain buttons
 * reach the owning screen as child clicks.
 */
package com.rentatro.smarthome.devicelist

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.devicelist.FloorDevice
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig.Device_Type

/**
 * The type string is compared with Device_Type values to pick curtain handling, floor-heating
 * protection and the per-category property summary. Content holds floor header entries and device
 * entries in display order.
 */
class DeviceTypeAdapter(
    val type: String,
    val layoutResId: Int,
    val sectionHeadResId: Int,
    val content: MutableList<FloorDevice>
) : BaseSectionQuickAdapter<FloorDevice, BaseViewHolder>(sectionHeadResId, layoutResId, content) {

    init {
        // Registering these ids lets the item-child-click listener receive taps on the power icon
        // and the three curtain buttons.
        addChildClickViewIds(R.id.iv_device_power, R.id.tv_curtain_operate_open, R.id.tv_curtain_operate_pause, R.id.tv_curtain_operate_close)
    }

    override fun convertHeader(helper: BaseViewHolder, item: FloorDevice) {
        // Header entries carry only the floor name in header.
        helper?.setText(R.id.tv_floor_name, item?.header)
    }

    override fun convert(helper: BaseViewHolder, item: FloorDevice) {
        // The list item supplies only the room name and the deviceId. All displayed state comes
        // from the device map, so after the map changes, a notifyDataSetChanged redraws rows with
        // current values.
        val roomName = item?.t?.room ?: ""
        val deviceMap = MyApplication.deviceManager.deviceMap
        val device = deviceMap[item?.t?.deviceId]
        if (device != null) {
            // Both layouts live in the same item view, so on every bind one is shown and the other
            // hidden. This keeps recycled rows consistent.
            if (isWitchSwitch(device)) {
                helper.getView<RelativeLayout>(R.id.rl_with_switch).visibility = View.VISIBLE
                helper.getView<LinearLayout>(R.id.ll_no_switch).visibility = View.GONE

                val text = roomName + ": " + device.name
                // For example, connection 0 and connection 2 both count as offline; only 1 is
                // online.
                if (device.connection != 1) {
                    helper.setText(R.id.tv_device_name, context.getString(R.string.offline_temp, text))
                    helper.setTextColor(R.id.tv_device_name, ContextCompat.getColor(context, R.color.gray_818181))
                    helper.getView<ImageView>(R.id.iv_alarm).visibility = View.GONE
                    helper.getView<ImageView>(R.id.iv_device_power).visibility = View.GONE
                    helper.getView<TextView>(R.id.tv_device_pro).visibility = View.GONE
                    helper.getView<ImageView>(R.id.iv_enter).visibility = View.GONE
                    helper.getView<ImageView>(R.id.iv_prot).visibility = View.GONE
                } else {
                    helper.setText(R.id.tv_device_name, text)
                    helper.setTextColor(R.id.tv_device_name, ContextCompat.getColor(context, R.color.white))
                    // The summary may be an empty string when none of the category's properties
                    // are present.
                    helper.setText(R.id.tv_device_pro, getPropertyStr(device))
                    setSwitchImg(helper, device)
                    helper.getView<ImageView>(R.id.iv_alarm).visibility = checkAlarm(device)
                    helper.getView<ImageView>(R.id.iv_device_power).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.tv_device_pro).visibility = View.VISIBLE
                    helper.getView<ImageView>(R.id.iv_enter).visibility = View.VISIBLE
                    helper.getView<ImageView>(R.id.iv_prot).visibility = checkPro(helper, device)
                }
            } else {
                helper.getView<RelativeLayout>(R.id.rl_with_switch).visibility = View.GONE
                helper.getView<LinearLayout>(R.id.ll_no_switch).visibility = View.VISIBLE

                val text = roomName + ": " + device.name
                // Offline switchless rows hide the whole operate block, so their curtain buttons
                // cannot be tapped.
                if (device.connection != 1) {
                    helper.setText(R.id.tv_tp_name, context.getString(R.string.offline_temp, text))
                    helper.setTextColor(R.id.tv_tp_name, ContextCompat.getColor(context, R.color.gray_818181))
                    helper.getView<ConstraintLayout>(R.id.cl_operate).visibility = View.GONE
                } else {
                    helper.setText(R.id.tv_tp_name, text)
                    helper.setTextColor(R.id.tv_tp_name, ContextCompat.getColor(context, R.color.white))
                    helper.getView<ConstraintLayout>(R.id.cl_operate).visibility = View.VISIBLE
                }

            }
        }
    }


    /**
     * 是否是带开关的
     */
    private fun isWitchSwitch(device: Device): Boolean {
        // 窗帘需要特殊判断一下
        if (type == Device_Type.CURTAIN.value) {
            // Only curtains reach this check. A curtain reporting "operate" but no "position"
            // returns false and gets the three-button layout: properties {operate} gives false,
            // while {operate, position} gives true. Every other category is treated as switchable.
            val properties = device.properties
            val operate = properties?.get("operate")
            val position = properties?.get("position")
            if (operate != null && position == null) {
                return false
            }
        }
        return true
    }

    /**
     * 设置开关图片
     */
    private fun setSwitchImg(helper: BaseViewHolder, device: Device) {
        val properties = device.properties
        val switch = properties?.get("switch")
        val position = properties?.get("position")
        // With neither property present there is nothing to toggle, so the power icon is hidden.
        if (switch == null && position == null) {
            helper.getView<ImageView>(R.id.iv_device_power).visibility = View.GONE
        } else {
            helper.getView<ImageView>(R.id.iv_device_power).visibility = View.VISIBLE
            // Off is shown only when every present property sits at its minimum; a missing
            // property compares null with null and counts as equal. For example, switch value "0"
            // with min "0" and no position gives the off image, while switch "1" with min "0"
            // gives the open image.
            if (switch?.value == switch?.min && position?.value == position?.min) {
                helper.setImageResource(R.id.iv_device_power, R.drawable.device_list_switch_off)
            } else {
                helper.setImageResource(R.id.iv_device_power, R.drawable.device_list_switch_open)
            }
        }
    }

    /**
     * 是否有警报
     */
    private fun checkAlarm(device: Device): Int {
        // The alarm decision is delegated to deviceManager.checkAlarm, and the result is returned
        // directly as a visibility value.
        return if (MyApplication.deviceManager.checkAlarm(device)) View.VISIBLE else View.GONE
    }

    /**
     * 检查保护图标
     */
    private fun checkPro(helper: BaseViewHolder, device: Device): Int {
        // The protection icon appears only for floor-heating devices that report setProt. A value
        // of "1" selects the on image and any other value the off image; every other case returns
        // GONE.
        if (type == Device_Type.FLOOR_HEAT.value) {
            val properties = device.properties

            properties?.let {
                val setProt = it["setProt"]
                setProt?.let {
                    if (it.value == "1") {
                        helper.setImageResource(R.id.iv_prot, R.drawable.floorheat_prot_on)
                    } else {
                        helper.setImageResource(R.id.iv_prot, R.drawable.floorheat_prot_off)
                    }
                    return View.VISIBLE
                }

            }
        }
        return View.GONE
    }

    /**
     * 获取品类属性
     */
    private fun getPropertyStr(item: Device): String {
        // Raw property values are turned into display names by getTranslateNameByProperty, using
        // the device's templateId. Categories not matched below return an empty string.
        var text = ""
        // Climate categories build the summary from roomTemp, speed, mode and humidity in that
        // order, skipping absent ones. The pro_space string goes only between parts, so the first
        // part has no leading separator. For example, an air conditioner reporting roomTemp and
        // mode but no speed gives the room temperature text, one pro_space, then the translated
        // mode.
        if (type == Device_Type.AIR_COND.value || type == Device_Type.FRESH_AIR.value
            || type == Device_Type.FLOOR_HEAT.value || type == Device_Type.DEHUMIDIFIER.value
        ) {
            val temp = item.properties?.get("roomTemp")
            if (temp != null) {
                text = context.getString(R.string.room_temp_temp, temp.value)
            }
            val speed = item.properties?.get("speed")
            if (speed != null) {
                if (text.isNotEmpty()) {
                    text += context.getString(R.string.pro_space)
                }
                val value = MyApplication.deviceManager.getTranslateNameByProperty(item.templateId, "speed", speed.value.toInt())
                text += context.getString(R.string.speed_temp, value)
            }
            val mode = item.properties?.get("mode")
            if (mode != null) {
                if (text.isNotEmpty()) {
                    text += context.getString(R.string.pro_space)
                }
                val value = MyApplication.deviceManager.getTranslateNameByProperty(item.templateId, "mode", mode.value.toInt())
                text += context.getString(R.string.mode_temp, value)
            }
            val humidity = item.properties?.get("humidity")
            if (humidity != null) {
                if (text.isNotEmpty()) {
                    text += context.getString(R.string.pro_space)
                }
                val value = MyApplication.deviceManager.getTranslateNameByProperty(item.templateId, "humidity", humidity.value.toInt())
                // Humidity here, and brightness and position below, get a literal "%" appended
                // after the formatted string.
                text += context.getString(R.string.hum_temp, value) + "%"
            }

        } else if (type == Device_Type.BULB.value) {
            // Bulbs and curtains show a single value, so text is assigned rather than appended.
            val brightness = item.properties?.get("brightness")
            if (brightness != null) {
                val value = MyApplication.deviceManager.getTranslateNameByProperty(item.templateId, "brightness", brightness.value.toInt())
                text = context.getString(R.string.brightness_temp, value) + "%"
            }
        } else if (type == Device_Type.CURTAIN.value) {
            val position = item.properties?.get("position")
            if (position != null) {
                val value = MyApplication.deviceManager.getTranslateNameByProperty(item.templateId, "position", position.value.toInt())
                text = context.getString(R.string.position_temp, value) + "%"
            }
        }
        return text
    }
}
