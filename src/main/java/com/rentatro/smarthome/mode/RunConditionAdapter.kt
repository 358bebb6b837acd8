/*
 * Renders each ModeInput, a condition for running a mode, as one list row, looking its device up
 * in MyApplication.deviceManager.deviceMap by deviceId. For inputType "deviceState", setStates
 * picks one enable* method by device type to show and label the open and close rows, then one
 * setStates* method to mark a button selected when a matching rule exists in item.properties. Any
 * other inputType shows a one-line summary of the first rule, built from propDescMap and
 * propUnitMap. Child click ids are registered once in init, so the hosting screen receives taps
 * through the base adapter's child click listener.
 */
package com.rentatro.smarthome.mode

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.JsonObject
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig

/**
 * layoutRes is passed straight to BaseQuickAdapter as the layout inflated for every row.
 */
class RunConditionAdapter (val layoutRes:Int):BaseQuickAdapter<ModeInput,BaseViewHolder>(layoutRes){

    /// 用于温湿度传感器的显示

    var propDescMap = mutableMapOf<String,Int>("roomTemp" to R.string.temperature,
        "humidityState" to R.string.humidity,
        "pm2dot5" to R.string.pm2dot5_density,
        "co2" to R.string.co2_density)
    /**
     * Keys match the property names read from a rule, as does propDescMap; a property missing from
     * propDescMap contributes no label text.
     */
    var propUnitMap = mutableMapOf<String,Int>("roomTemp" to R.string.temp_unit,
        "humidityState" to R.string.hum_unit,
        "pm2dot5" to R.string.pm2dot5_unit,
        "co2" to R.string.co2_unit)

    init {
        // Taps on these views reach the adapter's child click listener; the ll_* rows and bt_*
        // buttons are both registered, so either can be tapped.
        addChildClickViewIds(R.id.tv_delete_device,R.id.ll_input_device_room_state,R.id.ll_open,R.id.ll_close,R.id.bt_open,R.id.bt_close)
    }

    /**
     * Holders are recycled, so every branch sets both visible and gone states explicitly;
     * otherwise a row could keep the panels or offline marker of the row it replaced.
     */
    override fun convert(holder: BaseViewHolder, item: ModeInput) {

        // When deviceId is not in the device map, the row's texts are cleared and its buttons hidden.
        val device = MyApplication.deviceManager.deviceMap[item.deviceId]
        if (device == null) {
            holder.setText(R.id.tv_room_name,"")
            holder.setText(R.id.tv_floor_name,"")
            holder.setText(R.id.tv_device_name,"")
            holder.setText(R.id.tv_input_device_prop,"")
            holder.setText(R.id.tv_input_device_value,"")
            holder.setVisible(R.id.tv_offline,false)
            holder.getView<LinearLayout>(R.id.ll_open).visibility = View.GONE
            holder.getView<LinearLayout>(R.id.ll_close).visibility = View.GONE
        }

        // run makes the Device the receiver, so roomName, floorName, name and connection below are
        // the device's fields.
        device?.run{
            if(item.inputType == "deviceState"){
                holder.getView<LinearLayout>(R.id.ll_input_device_state).visibility = View.VISIBLE
                holder.getView<LinearLayout>(R.id.ll_input_device_room_state).visibility = View.GONE
                holder.setText(R.id.tv_room_name,roomName)
                holder.setText(R.id.tv_floor_name,floorName)
                holder.setText(R.id.tv_device_name,name)
                // Any connection value other than 1 counts as offline and shows the marker.
                if(connection != 1){
                    holder.setVisible(R.id.tv_offline,true)
                }else{
                    holder.setVisible(R.id.tv_offline,false)
                }
                setStates(holder,item,this)
            }else{
                holder.getView<LinearLayout>(R.id.ll_input_device_state).visibility = View.GONE
                holder.getView<LinearLayout>(R.id.ll_input_device_room_state).visibility = View.VISIBLE
                // 只显示第一条规则
                val property:String = (item.properties[0] as JsonObject).get("property").asString
                // propDesc stays null for a property absent from propDescMap, and the text then
                // omits the label.
                val propDesc:String? = if(propDescMap[property] != null) context.getString(propDescMap[property]!!) else null
                val condition:String = (item.properties[0] as JsonObject).get("condition").asString
                // threshold is read as an integer, so a fractional value is truncated by Gson's
                // asInt.
                val value:Int = (item.properties[0] as JsonObject).get("threshold").asInt
                // Only "<" and ">" get their own words; every other condition string is shown as
                // 等于.
                val conditionDesc:String = if(condition=="<") "低于" else if(condition == ">") "高于" else "等于"

                // Example: floor "1F", room "Living", property roomTemp, condition ">" gives "1F
                // Living " followed by the temperature text and 高于.
                holder.setText(R.id.tv_input_device_prop,"${this.floorName} ${this.roomName} ${propDesc ?: ""}${conditionDesc}")
                // The value line is filled only for properties with a unit in propUnitMap and cleared
                // otherwise, e.g. threshold 26 on roomTemp becomes 26 followed by the temp_unit text.
                propUnitMap[property]?.let { holder.setText(R.id.tv_input_device_value,"${value}${context.getString(propUnitMap[property]!!)}") }
                    ?: holder.setText(R.id.tv_input_device_value,"")

                // The enter arrow is hidden only while modeManager.editMode is 0.
                holder.setVisible(R.id.iv_input_device_enter,if(MyApplication.modeManager.editMode==0) false else true)

            }
        }

    }

    /**
     * 绑定不同设备的属性
     */
    private fun setStates(helper:BaseViewHolder,modeInput: ModeInput,device: Device) {

        // device.type is compared with the value of each DeviceConfig.Device_Type entry.
        val deviceType = device.type
        // The first matching type decides how the open/close buttons are labelled and selected;
        // types not listed here hide both buttons.
        if ((deviceType == DeviceConfig.Device_Type.AIR_COND.value)
            || (deviceType == DeviceConfig.Device_Type.FRESH_AIR.value)
            || (deviceType == DeviceConfig.Device_Type.FLOOR_HEAT.value)
            || (deviceType == DeviceConfig.Device_Type.DEHUMIDIFIER.value)
            || (deviceType == DeviceConfig.Device_Type.AIR_HUMIDIFIER.value)) {
            enableSwitch(helper,device)
            setStatesWitchSwitch(helper,modeInput,device)
            return
        }

        // Bulbs take the same switch path as the climate devices above.
        if (deviceType == DeviceConfig.Device_Type.BULB.value) {
            enableSwitch(helper,device)
            setStatesWitchSwitch(helper,modeInput,device)
            return
        }

        if (deviceType == DeviceConfig.Device_Type.SPEAKER.value) {
            enablePlay(helper)
            setStatesWitchPlay(helper,modeInput,device)
            return
        }

        if (deviceType == DeviceConfig.Device_Type.LOCK.value) {
            enableLock(helper)
            setStatesForLock(helper,modeInput,device)
            return
        }

        if (deviceType == DeviceConfig.Device_Type.ZIGBEE_SENSOR.value ) {
            enableSensor(helper,device)
            setStatesForSensor(helper,modeInput,device)
            return
        }

        // MISCELLANEOUS devices also use the switch path.
        if (deviceType == DeviceConfig.Device_Type.MISCELLANEOUS.value) {
            enableSwitch(helper,device)
            setStatesWitchSwitch(helper,modeInput,device)
            return
        }
        // Reached only when no type above matched.
        helper.getView<LinearLayout>(R.id.ll_open).visibility = View.GONE
        helper.getView<LinearLayout>(R.id.ll_close).visibility = View.GONE
    }

    /**
     * Each button row is shown only when device.abilities lists the matching word; null abilities
     * hide both rows.
     */
    private fun enableSwitch(helper: BaseViewHolder, device: Device) {
        val abilities = device.abilities
        if (abilities != null && abilities.contains("open")) {
            helper.getView<LinearLayout>(R.id.ll_open).visibility = View.VISIBLE
            helper.setText(R.id.bt_open,context.getString(R.string.list_open))
        }else{
            helper.getView<LinearLayout>(R.id.ll_open).visibility = View.GONE
        }
        if (abilities != null && abilities.contains("close")) {
            helper.getView<LinearLayout>(R.id.ll_close).visibility = View.VISIBLE
            helper.setText(R.id.bt_close,context.getString(R.string.list_close))
        }else{
            helper.getView<LinearLayout>(R.id.ll_close).visibility = View.GONE
        }
        setOnClicks(helper)
    }

    /**
     * Both rows are always shown for a lock, with the close button relabelled as the alarm
     * condition.
     */
    private fun enableLock(helper: BaseViewHolder) {
        helper.getView<LinearLayout>(R.id.ll_open).visibility = View.VISIBLE
        helper.setText(R.id.bt_open,context.getString(R.string.list_open))
        helper.getView<LinearLayout>(R.id.ll_close).visibility = View.VISIBLE
        helper.setText(R.id.bt_close,context.getString(R.string.alarming))
        setOnClicks(helper)
    }

    /**
     * Speakers reuse the open/close buttons as play and pause.
     */
    private fun enablePlay(helper: BaseViewHolder) {
        helper.getView<LinearLayout>(R.id.ll_open).visibility = View.VISIBLE
        helper.setText(R.id.bt_open,context.getString(R.string.camera_play))
        helper.getView<LinearLayout>(R.id.ll_close).visibility = View.VISIBLE
        helper.setText(R.id.bt_close,context.getString(R.string.camera_pause))
        setOnClicks(helper)
    }

    /**
     * gasAlarm is checked before waterLeakAlarm, but both give the open button the same alarm
     * label; the close button appears only when the device has batteryAlarm. Null properties hide
     * both rows.
     */
    private fun enableSensor(helper: BaseViewHolder,device: Device) {
        val properties = device.properties
        if (properties?.get("gasAlarm") != null) {
            helper.getView<LinearLayout>(R.id.ll_open).visibility = View.VISIBLE
            helper.setText(R.id.bt_open,context.getString(R.string.alarming))
        } else if (properties?.get("waterLeakAlarm") != null) {
                helper.getView<LinearLayout>(R.id.ll_open).visibility = View.VISIBLE
                helper.setText(R.id.bt_open,context.getString(R.string.alarming))
        } else {
            helper.getView<LinearLayout>(R.id.ll_open).visibility = View.GONE
        }
        if (properties?.get("batteryAlarm") !=null) {
            helper.getView<LinearLayout>(R.id.ll_close).visibility = View.VISIBLE
            helper.setText(R.id.bt_close,context.getString(R.string.low_battary))
        } else {
            helper.getView<LinearLayout>(R.id.ll_close).visibility = View.GONE
        }
        setOnClicks(helper)
    }

    /**
     * Only sets isEnabled on the two rows and two buttons; the tap handling itself comes from the
     * ids registered in init.
     */
    private fun setOnClicks(helper: BaseViewHolder) {
        helper.getView<LinearLayout>(R.id.ll_open).isEnabled = true
        helper.getView<LinearLayout>(R.id.ll_close).isEnabled = true
        helper.getView<Button>(R.id.bt_open).isEnabled = true
        helper.getView<Button>(R.id.bt_close).isEnabled = true
    }

    /**
     * A rule selects the open button when it reads switch = 1 and the close button when it reads
     * switch = 0. Both can be selected if both rules exist, and neither is if no rule matches.
     */
    private fun setStatesWitchSwitch(helper:BaseViewHolder,modeInput:ModeInput,device: Device) {
        val open = modeInput.properties.firstOrNull {
            // Every element is cast to JsonObject and must carry all three keys, or the lambda
            // throws.
            val property = (it as JsonObject).get("property")
            val threshold = it.get("threshold")
            val condition = it.get("condition")
            property.asString == "switch" && threshold.asInt == 1 && condition.asString == "="
        }

        val close = modeInput.properties.firstOrNull {
            val property = (it as JsonObject).get("property")
            val threshold = it.get("threshold")
            val condition = it.get("condition")
            property.asString == "switch" && threshold.asInt == 0 && condition.asString == "="
        }

        helper.getView<Button>(R.id.bt_open).isSelected = open != null
        helper.getView<Button>(R.id.bt_close).isSelected = close != null
    }

    private fun setStatesWitchPlay(helper: BaseViewHolder,modeInput:ModeInput,device: Device) {
        // The integer codes for play and pause come from the device's "play" property translate
        // entries keyed "ba_play" and "ba_pause"; when either is absent, its button is never
        // selected.
        val playValue = device.properties?.get("play")?.translate?.firstOrNull{it.key=="ba_play"}?.value
        val puaseValue = device.properties?.get("play")?.translate?.firstOrNull{it.key=="ba_pause"}?.value

        val open = modeInput.properties.firstOrNull {
            val property = (it as JsonObject).get("property")
            val threshold = it.get("threshold")
            val condition = it.get("condition")
            // Example: with a ba_play value of 1, a rule play = 1 selects the open (play) button.
            property.asString == "play" && playValue != null && threshold.asInt == playValue && condition.asString == "="
        }

        val close = modeInput.properties.firstOrNull {
            val property = (it as JsonObject).get("property")
            val threshold = it.get("threshold")
            val condition = it.get("condition")
            property.asString == "play" && puaseValue != null && threshold.asInt == puaseValue && condition.asString == "="
        }

        helper.getView<Button>(R.id.bt_open).isSelected = open != null
        helper.getView<Button>(R.id.bt_close).isSelected = close != null
    }

    /**
     * The open button is selected by a rule gasAlarm = 1 or waterLeakAlarm = 1, and the close
     * button by batteryAlarm = 1. The device itself is not consulted, unlike the play and lock
     * variants.
     */
    private fun setStatesForSensor(helper:BaseViewHolder,modeInput:ModeInput,device: Device) {
        val gasAlarm = modeInput.properties.firstOrNull {
            val property = (it as JsonObject).get("property")
            val threshold = it.get("threshold")
            val condition = it.get("condition")
            property.asString == "gasAlarm" && threshold.asInt == 1 && condition.asString == "="
        }

        val waterLeakAlarm = modeInput.properties.firstOrNull {
            val property = (it as JsonObject).get("property")
            val threshold = it.get("threshold")
            val condition = it.get("condition")
            property.asString == "waterLeakAlarm" && threshold.asInt == 1 && condition.asString == "="
        }

        val close = modeInput.properties.firstOrNull {
            val property = (it as JsonObject).get("property")
            val threshold = it.get("threshold")
            val condition = it.get("condition")
            property.asString == "batteryAlarm" && threshold.asInt == 1 && condition.asString == "="
        }

        helper.getView<Button>(R.id.bt_open).isSelected = gasAlarm != null || waterLeakAlarm != null
        helper.getView<Button>(R.id.bt_close).isSelected = close != null
    }

    private fun setStatesForLock(helper:BaseViewHolder,modeInput:ModeInput,device: Device) {
        // Codes come from the translate entries "lck_open" of open_lock and "lck_alarm" of
        // intruder_alarm; a missing entry leaves that button unselected.
        val openLockValue = device.properties?.get("open_lock")?.translate?.firstOrNull{it.key=="lck_open"}?.value
        val alarmValue = device.properties?.get("intruder_alarm")?.translate?.firstOrNull{it.key=="lck_alarm"}?.value

        val open = modeInput.properties.firstOrNull {
            val property = (it as JsonObject).get("property")
            val threshold = it.get("threshold")
            val condition = it.get("condition")
            property.asString == "open_lock" && openLockValue !=null && threshold.asInt == openLockValue && condition.asString == "="
        }

        // The close button of a lock row reflects an intruder_alarm rule, matching the alarm label
        // set in enableLock.
        val alarm = modeInput.properties.firstOrNull {
            val property = (it as JsonObject).get("property")
            val threshold = it.get("threshold")
            val condition = it.get("condition")
            property.asString == "intruder_alarm" && alarmValue !=null && threshold.asInt == alarmValue && condition.asString == "="
        }

        helper.getView<Button>(R.id.bt_open).isSelected = open != null
        helper.getView<Button>(R.id.bt_close).isSelected = alarm != null
    }



}
