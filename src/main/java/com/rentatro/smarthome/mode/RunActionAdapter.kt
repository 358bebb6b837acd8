/*
 * Binds each device action saved in a scene mode to a list row: the device's name and location,
 * its on/off, play/pause or open/close state, and a short HTML summary of the saved settings.
 * convert looks up the live Device for each ModeDeviceInfo and routes by type. Security devices
 * get a guard-status row. All others go through setStates, which picks the button set and state
 * handler, and then setIvEnter decides the enter arrow. The handlers read the item's saved
 * properties, stored as JsonObjects with a "name" key. When a saved switch or play property is
 * missing, they copy the device's current value into the mode through saveDeviceProperty, so
 * binding a row can write to the mode manager. Entries whose device is no longer in the device map
 * are passed to removeModeDeviceInfo while binding.
 */
package com.rentatro.smarthome.mode

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig

/**
 * The row layout given as layoutRes must contain every view id used below, because the holder's
 * getView throws when an id is not in the row.
 */
class RunActionAdapter(val layoutRes:Int) :
    BaseQuickAdapter<ModeDeviceInfo, BaseViewHolder>(layoutRes) {
    /**
     * Shared converter: each stored JsonObject becomes a Property by writing it back to a JSON
     * string and parsing that with Gson.
     */
    val gson = Gson()
    val parse = JsonParser()

    init {
        // Registers the tappable views of a row so the library forwards their taps to the
        // adapter's item-child click listener; both the open, close and stop buttons and their
        // wrapping layouts are registered.
        addChildClickViewIds(
            R.id.ll_control_infrared_setting,
            R.id.tv_delete_device_type,
            R.id.ll_control_device,
            R.id.ll_open,
            R.id.ll_close,
            R.id.ll_stop,
            R.id.bt_open,
            R.id.bt_close,
            R.id.bt_stop
        )
    }

    override fun convert(holder: BaseViewHolder, item: ModeDeviceInfo) {
        // The device is looked up by id on every bind, so name, room, floor and connection come
        // from the device manager, not from the saved mode entry.
        val device = MyApplication.deviceManager.deviceMap[item.deviceId]
        if (device == null) {
            // The callback passed along sets hasChanged on the editing screen; the cast requires
            // this adapter to be shown inside ModeEditActivity, and the row itself is left
            // unbound.
            MyApplication.modeManager.removeModeDeviceInfo(item, {
                (context as ModeEditActivity).hasChanged = true
            })
        }
        if (device != null) {
            // Security devices have no switch buttons; they reuse the infrared setting row to show
            // the guard status instead.
            if (device.type== DeviceConfig.Device_Type.SECURITY.value) {
                holder.getView<LinearLayout>(R.id.ll_control_device).visibility = View.GONE
                holder.getView<LinearLayout>(R.id.ll_control_infrared_setting).visibility = View.VISIBLE
                holder.setText(
                    R.id.tv_infrared_setting_label,
                    context.getString(R.string.security_setting)
                )
                val infared = MyApplication.modeManager.getInfraredStatus(device)
                // Picks the Chinese label of the guard translation whose value equals the current
                // infrared status; with no status or no matching entry the text is set to null and
                // shows empty.
                val status = device.properties?.get("guard")?.translate?.firstOrNull {
                    infared != null && it.value== infared
                }?.zh_CN
                holder.setText(R.id.tv_infrared_setting, status)
                // The enter arrow on this row appears only while editMode is non-zero.
                holder.setVisible(
                    R.id.iv_infrared_setting_enter,
                    MyApplication.modeManager.editMode != 0
                )
            }else{
                holder.getView<LinearLayout>(R.id.ll_control_device).visibility = View.VISIBLE
                holder.getView<LinearLayout>(R.id.ll_control_infrared_setting).visibility = View.GONE
                holder.setText(R.id.tv_room_name, device.roomName)
                holder.setText(R.id.tv_floor_name, device.floorName)
                holder.setText(R.id.tv_device_name, device.name)
                // Any connection value other than 1 counts as offline.
                holder.setVisible(R.id.tv_offline, device.connection != 1)
                // Order matters: setStates may show the arrow through getPropertyStr, and
                // setIvEnter runs after it, so its choices for the types it handles win.
                setStates(holder, item, device)
                setIvEnter(holder, device)
            }
        }
    }

    /**
     * Shows the open and close buttons according to the device's abilities list, then enables the
     * controls. Example: ["open"] shows open and hides close; ["pause"] leaves both GONE; a null
     * or empty list makes both INVISIBLE so the row keeps their space.
     */
    private fun enableSwitch(helper: BaseViewHolder, device: Device) {
        val abilities = device.abilities
        if (abilities != null && abilities.contains("open")) {
            helper.getView<LinearLayout>(R.id.ll_open).visibility = View.VISIBLE
            helper.setText(R.id.bt_open, context.getString(R.string.list_open))
        } else {
            helper.getView<LinearLayout>(R.id.ll_open).visibility = View.GONE
        }
        if (abilities != null && abilities.contains("close")) {
            helper.getView<LinearLayout>(R.id.ll_close).visibility = View.VISIBLE
            helper.setText(R.id.bt_close, context.getString(R.string.list_close))
        } else {
            helper.getView<LinearLayout>(R.id.ll_close).visibility = View.GONE
        }
        // Both buttons switch from GONE to INVISIBLE only when none of open, close or pause is
        // listed; ll_stop's visibility is not changed by this method.
        if (abilities?.contains("open") != true &&
            abilities?.contains("close") != true &&
            abilities?.contains("pause") != true
        ) {
            helper.getView<LinearLayout>(R.id.ll_open).visibility = View.INVISIBLE
            helper.getView<LinearLayout>(R.id.ll_close).visibility = View.INVISIBLE
        }
        setOnClicks(helper)
    }

    /**
     * Speaker rows reuse the open and close buttons as play and pause and drop the stop button.
     */
    private fun enablePlay(helper: BaseViewHolder) {
        helper.getView<LinearLayout>(R.id.ll_open).visibility = View.VISIBLE
        helper.setText(R.id.bt_open, context.getString(R.string.camera_play))
        helper.getView<LinearLayout>(R.id.ll_close).visibility = View.VISIBLE
        helper.setText(R.id.bt_close, context.getString(R.string.camera_pause))
        helper.getView<LinearLayout>(R.id.ll_stop).visibility = View.GONE
        setOnClicks(helper)
    }

    /**
     * Only enables the six controls; the taps themselves are routed through the ids registered in
     * init.
     */
    private fun setOnClicks(helper: BaseViewHolder) {
        helper.getView<LinearLayout>(R.id.ll_open).setEnabled(true)
        helper.getView<LinearLayout>(R.id.ll_close).setEnabled(true)
        helper.getView<LinearLayout>(R.id.ll_stop).setEnabled(true)
        helper.getView<Button>(R.id.bt_open).setEnabled(true)
        helper.getView<Button>(R.id.bt_close).setEnabled(true)
        helper.getView<Button>(R.id.bt_stop).setEnabled(true)
    }

    /**
     * Chooses the button set by device type and paints the saved state into it; types not listed
     * here leave the buttons as they are.
     */
    private fun setStates(helper: BaseViewHolder, currentItem: ModeDeviceInfo, device: Device) {
        when (device.type) {


            // These types share the on/off pair driven by the saved "switch" property.
            DeviceConfig.Device_Type.AIR_COND.value,
            DeviceConfig.Device_Type.FRESH_AIR.value,
            DeviceConfig.Device_Type.FLOOR_HEAT.value,
            DeviceConfig.Device_Type.DEHUMIDIFIER.value,
            DeviceConfig.Device_Type.AIR_HUMIDIFIER.value,
            DeviceConfig.Device_Type.BULB.value,
            DeviceConfig.Device_Type.MISCELLANEOUS.value,
            -> {
                enableSwitch(helper, device)
                setStatesWitchSwitch(helper, currentItem, device)
            }
            DeviceConfig.Device_Type.SPEAKER.value -> {
                enablePlay(helper)
                setStatesWitchPlay(helper, currentItem, device)
            }
            // Curtains come in kinds reported by getCurtainType: an operate curtain shows which of
            // open or close is saved and no summary, while any other kind gets default properties
            // saved and a text summary.
            DeviceConfig.Device_Type.CURTAIN.value -> {
                enableSwitch(helper, device)
                if (MyApplication.deviceManager.getCurtainType(device) == "operate") {
                    helper.getView<TextView>(R.id.tv_device_pro).setText("")
                    // Each saved property must carry a string "name", since asString on a missing
                    // key throws; the same holds for every name lookup in this adapter.
                    val pro = currentItem.properties?.firstOrNull {
                        it["name"].asString == "operate"
                    }?.let {
                        gson.fromJson(
                            it.toString(),
                            Property::class.java
                        )
                    }
                    if (pro != null) {
                        val property = device.properties?.get("operate")
                        // The open and close command codes come from the device's translate table,
                        // so the saved value is matched by code, not by text.
                        val open = property?.translate?.firstOrNull {
                            it.key == "open"
                        }?.value
                        val close = property?.translate?.firstOrNull {
                            it.key == "close"
                        }?.value
                        // The saved value must be an integer string: "1" becomes 1 and selects
                        // open when the entry keyed open has value 1, while a value such as "1.0"
                        // throws here.
                        val value = pro.value.toInt()
                        when (value) {
                            open -> {
                                helper.getView<Button>(R.id.bt_open).isSelected = true
                                helper.getView<Button>(R.id.bt_close).isSelected = false
                            }
                            close -> {
                                helper.getView<Button>(R.id.bt_open).isSelected = false
                                helper.getView<Button>(R.id.bt_close).isSelected = true
                            }
                            else -> {
                                // A saved command that is neither the open nor the close code, for
                                // example a stop code, clears both selections.
                                helper.getView<Button>(R.id.bt_open).isSelected = false
                                helper.getView<Button>(R.id.bt_close).isSelected = false
                            }
                        }
                    }
                } else {
                    // Runs before getPropertyStr, which reads only what currentItem.properties
                    // holds at that point.
                    MyApplication.modeManager.saveDeviceDefaultProperty(currentItem)
                    val value = getPropertyStr(helper, currentItem, device)
                    // fromHtml applies the grey font colours of the summary; an empty summary
                    // leaves the text blank.
                    helper.getView<TextView>(R.id.tv_device_pro).setText(
                        HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS)
                    )

                }
            }



        }
        Log.e("aaaaaaaa", currentItem.toString())
    }

    /**
     * Paints on/off state from the "switch" property: "1" selects open and shows the settings
     * summary, any other value selects close and clears it. Example: a saved "0" gives close
     * selected and empty text.
     */
    private fun setStatesWitchSwitch(
        helper: BaseViewHolder,
        currentItem: ModeDeviceInfo,
        device: Device,
    ) {
        var pro =
            currentItem.properties?.firstOrNull { it["name"].asString == "switch" }?.let {
                return@let gson.fromJson(
                    it.toString(),
                    Property::class.java
                )
            }
        // With no saved switch value, the device's current switch state is copied into the mode so
        // the entry holds it explicitly from then on.
        if (pro == null) {
            val property = device.properties?.get("switch")
            if (property != null) {
                pro = Property(property.name, property.value)
                MyApplication.modeManager.saveDeviceProperty(
                    currentItem.deviceId, pro
                )
            }
        }
        // If neither the mode entry nor the device has a switch property, the buttons and text are
        // not touched.
        if (pro != null) {
            if (pro.value == "1") {
                helper.getView<Button>(R.id.bt_open).isSelected = true
                helper.getView<Button>(R.id.bt_close).isSelected = false
                val value = getPropertyStr(helper, currentItem, device)
                helper.getView<TextView>(R.id.tv_device_pro).setText(
                    HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS)
                )
            } else {
                helper.getView<Button>(R.id.bt_open).isSelected = false
                helper.getView<Button>(R.id.bt_close).isSelected = true
                helper.getView<TextView>(R.id.tv_device_pro).setText("")
            }
        }

    }

    /**
     * Same pattern as setStatesWitchSwitch for speakers, but the on and off codes come from the
     * device's play translations keyed ba_play and ba_pause.
     */
    private fun setStatesWitchPlay(
        helper: BaseViewHolder,
        currentItem: ModeDeviceInfo,
        device: Device,
    ) {
        var pro =
            currentItem.properties?.firstOrNull { it["name"].asString == "play" }?.let {
                return@let gson.fromJson(
                    it.toString(),
                    Property::class.java
                )
            }
        // Read outside the null check because its translate table is needed below even when the
        // mode already has a saved play value.
        val property = device.properties?.get("play")
        if (pro == null) {
            pro = if (property != null) {
                Property(property.name, property.value).also {
                    MyApplication.modeManager.saveDeviceProperty(
                        currentItem.deviceId, it
                    )
                }
            } else {
                null
            }
        }
        if (pro != null) {
            val open = property?.translate?.firstOrNull { it.key == "ba_play" }?.value
            val close = property?.translate?.firstOrNull { it.key == "ba_pause" }?.value
            // Compared as strings, so a translate value of 1 matches a saved "1"; if the device
            // has no play property both codes are null, neither branch matches, and the last
            // branch clears both selections.
            if (pro.value == open?.toString()) {
                helper.getView<Button>(R.id.bt_open).setSelected(true)
                helper.getView<Button>(R.id.bt_close).setSelected(false)
                val value = getPropertyStr(helper, currentItem, device)
                helper.getView<TextView>(R.id.tv_device_pro).setText(
                    HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS)
                )
            } else if (pro.value == close?.toString()) {
                helper.getView<Button>(R.id.bt_open).setSelected(false)
                helper.getView<Button>(R.id.bt_close).setSelected(true)
                helper.getView<TextView>(R.id.tv_device_pro).setText("")
            } else {
                helper.getView<Button>(R.id.bt_open).setSelected(false)
                helper.getView<Button>(R.id.bt_close).setSelected(false)
                helper.getView<TextView>(R.id.tv_device_pro).setText("")
            }
        }

    }

    /**
     * Builds the HTML summary of the saved settings as grey font pieces separated by two
     * non-breaking spaces. For example, mode and setTemp give "<font…>mode
     * text</font>&nbsp;&nbsp;<font…>temp text</font>". It first shows iv_enter; some branches hide
     * it again.
     */
    private fun getPropertyStr(
        helper: BaseViewHolder,
        currentItem: ModeDeviceInfo,
        device: Device,
    ): String {
        helper.getView<ImageView>(R.id.iv_enter).visibility = View.VISIBLE
        val propertyStr = when (device.type) {


            DeviceConfig.Device_Type.AIR_COND.value,
            DeviceConfig.Device_Type.FRESH_AIR.value,
            DeviceConfig.Device_Type.FLOOR_HEAT.value,
            DeviceConfig.Device_Type.DEHUMIDIFIER.value,
            DeviceConfig.Device_Type.AIR_HUMIDIFIER.value,
            -> {

                // Pieces are appended in the fixed order mode, setTemp, speed, humidity, each only
                // if saved. Example: only setTemp and speed saved gives two pieces with one
                // separator between them.
                var modeStr = ""
                val mo = currentItem.properties?.firstOrNull {
                    it["name"].asString == "mode"
                }
                mo?.let {
                    gson.fromJson(
                        it.toString(),
                        Property::class.java
                    )
                }?.let {
                    // Mode and speed are translated from their numeric code through the device
                    // template; their saved values must be integer strings or toInt throws.
                    val name = MyApplication.deviceManager.getTranslateNameByProperty(
                        device.templateId, "mode", it.value.toInt()
                    )
                    modeStr =
                        "<font color=\"#666666\">" + context.getString(
                            R.string.mode_temp,
                            name
                        ) + "</font>"
                }

                val tempPro = currentItem.properties?.firstOrNull {
                    it["name"].asString == "setTemp"
                }
                tempPro?.let {
                    gson.fromJson(
                        it.toString(),
                        Property::class.java
                    )
                }?.let {
                    if (modeStr.isNotEmpty()) {
                        modeStr += "&nbsp;&nbsp;"
                    }
                    // The temperature is shown as saved, without translation.
                    modeStr += "<font color=\"#666666\">" + context.getString(
                        R.string.room_temp_temp,
                        it.value
                    ) + "</font>"
                }

                val speedPro = currentItem.properties?.firstOrNull {
                    it["name"].asString == "speed"
                }
                speedPro?.let {
                    gson.fromJson(
                        it.toString(),
                        Property::class.java
                    )
                }?.let {
                    if (modeStr.isNotEmpty()) {
                        modeStr += "&nbsp;&nbsp;"
                    }
                    val name = MyApplication.deviceManager.getTranslateNameByProperty(
                        device.templateId, "speed", it.value.toInt()
                    )
                    modeStr += "<font color=\"#666666\">" + context.getString(
                        R.string.speed_temp, name
                    ) + "</font>"
                }

                currentItem.properties?.firstOrNull { it["name"].asString == "humidity" }
                    ?.let {
                        gson.fromJson(it.toString(), Property::class.java)
                    }?.let {
                        if (modeStr.isNotEmpty()) {
                            modeStr += "&nbsp;&nbsp;"
                        }
                        // Humidity is parsed as a float and truncated, so "45.7" is looked up as
                        // 45; text that is not a number passes null to the translator.
                        val value = MyApplication.deviceManager.getTranslateNameByProperty(
                            device.templateId, "humidity", it.value.toFloatOrNull()?.toInt()
                        )
                        modeStr += "<font color=\"#666666\">" + context.getString(
                            R.string.hum_temp, value
                        ) + "</font>"
                    }

                // A switched-on air conditioner keeps its mode, temperature and speed settings
                if (device.type == DeviceConfig.Device_Type.AIR_COND.value) {

                    // Collects the entries in the order switch, mode, setTemp, speed and stores
                    // them by device._id; humidity is not included. This happens on every bind of
                    // an air conditioner whose saved switch is "1".
                    val list = mutableListOf<JsonObject>()
                    val json = currentItem.properties?.firstOrNull {
                        it["name"].asString == "switch"
                    }

                    val pro = json?.let {
                        gson.fromJson(
                            it.toString(),
                            Property::class.java
                        )
                    }
                    // pro is non-null only when json is, so a missing switch entry skips the save
                    // entirely.
                    if (json != null && pro?.value == "1") {
                        list.add(json)
                        mo?.let {
                            list.add(
                                it
                            )
                        }
                        tempPro?.let {
                            list.add(
                                it
                            )
                        }
                        speedPro?.let {
                            list.add(
                                it
                            )
                        }
                        MyApplication.modeManager.saveDevicePropertys(device._id, list)
                    }
                }
                modeStr
            }
            // Bulbs summarise only brightness as a percentage: a saved 80 gives the brightness
            // text with 80 followed by %.
            DeviceConfig.Device_Type.BULB.value -> {
                var brightness = ""
                var bright = ""

                currentItem.properties?.firstOrNull {
                    it["name"].asString == "brightness"
                }?.let {
                    gson.fromJson(
                        it.toString(),
                        Property::class.java
                    )
                }?.let {
                    if (brightness.isNotEmpty()) {
                        brightness += "&nbsp;&nbsp;"
                    }
                    brightness += "<font color=\"#666666\">" + context.getString(
                        R.string.brightness_temp, it.value
                    ) + "%</font>"
                }
                var colorPro =
                    currentItem.properties?.firstOrNull { it["name"].asString == "color" }
                        ?.let {
                            return@let gson.fromJson(
                                it.toString(),
                                Property::class.java
                            )
                        }
                if (colorPro == null) {
                    val property = device.properties?.get("color")
                    if (property != null) {
                        colorPro = Property(property.name, property.value)
                    }
                }
                var mbrightPro =
                    currentItem.properties?.firstOrNull { it["name"].asString == "origColor" }
                        ?.let {
                            return@let gson.fromJson(
                                it.toString(),
                                Property::class.java
                            )
                        }
                if (mbrightPro == null) {
                    val property = device.properties?.get("origColor")
                    if (property != null) {
                        mbrightPro = Property(
                            property.name ?: bright,
                            property.value
                        )
                    }
                }
                brightness
            }
            // Only position curtains produce a summary, the saved position followed by %; operate
            // curtains hide the arrow and give no text, and other curtain kinds give no text
            // either.
            DeviceConfig.Device_Type.CURTAIN.value -> {
                if (MyApplication.deviceManager.getCurtainType(device) == "position") {
                    var positionStr = ""
                    currentItem.properties?.firstOrNull {
                        it["name"].asString == "position"
                    }?.let {
                        gson.fromJson(
                            it.toString(), Property::class.java
                        )
                    }?.let {
                        positionStr += "<font color=\"#666666\">" + context.getString(
                            R.string.position_temp,
                            it.value
                        ) + "%</font>"
                    }
                    positionStr

                } else if (MyApplication.deviceManager.getCurtainType(device) == "operate") {
                    helper.getView<ImageView>(R.id.iv_enter).visibility = View.INVISIBLE
                    ""
                } else {
                    ""
                }
            }
            // Speakers show the saved volume as is, without translation.
            DeviceConfig.Device_Type.SPEAKER.value -> {
                var voiceStr = ""
                currentItem.properties?.firstOrNull {
                    it["name"].asString == "volume"
                }?.let {
                    gson.fromJson(
                        it.toString(), Property::class.java
                    )
                }?.let {
                    voiceStr += "<font color=\"#666666\">" + context.getString(
                        R.string.volume_temp,
                        it.value
                    ) + "</font>"
                }
                voiceStr
            }
            // Miscellaneous devices have no settings to summarise, so the arrow is hidden.
            DeviceConfig.Device_Type.MISCELLANEOUS.value -> {
                helper.getView<ImageView>(R.id.iv_enter).visibility = View.INVISIBLE
                ""
            }
            else -> {
                ""
            }

        }

        return propertyStr
    }

    /**
     * Decides the enter arrow last. With editMode 0 it is always hidden. In edit mode, climate
     * devices, speakers and position curtains show it, while operate curtains and miscellaneous
     * devices hide it. Bulbs, other curtain kinds and any other type keep what getPropertyStr
     * left. setVisible(false) makes the arrow INVISIBLE, so it keeps its space.
     */
    private fun setIvEnter(helper: BaseViewHolder, device: Device) {
        if (MyApplication.modeManager.editMode == 0) {
            helper.setVisible(R.id.iv_enter, false)
        } else {
            when (device.type) {
                DeviceConfig.Device_Type.AIR_COND.value,
                DeviceConfig.Device_Type.FRESH_AIR.value,
                DeviceConfig.Device_Type.FLOOR_HEAT.value,
                DeviceConfig.Device_Type.DEHUMIDIFIER.value,
                DeviceConfig.Device_Type.AIR_HUMIDIFIER.value,
                DeviceConfig.Device_Type.SPEAKER.value,
                -> {
                    helper.setVisible(R.id.iv_enter, true)
                }
                DeviceConfig.Device_Type.CURTAIN.value -> {
                    if (MyApplication.deviceManager.getCurtainType(device) == "position") {
                        helper.setVisible(R.id.iv_enter, true)
                    } else if (MyApplication.deviceManager.getCurtainType(device) == "operate") {
                        helper.setVisible(R.id.iv_enter, false)
                    }
                }
                DeviceConfig.Device_Type.MISCELLANEOUS.value -> {
                    helper.setVisible(R.id.iv_enter, false)
                }
            }
        }
    }

}
