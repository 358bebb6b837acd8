package com.rentatro.smarthome.manager

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.mode.InputDeviceCategory
import com.rentatro.smarthome.beans.mode.InputDeviceWithCheckedStatus
import com.rentatro.smarthome.beans.mode.InputRoomCategory
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.mode.ModeRepeatUI
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig.Device_Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds one draft mode: currentModeCreateInfo when editMode is 1, currentModeEditInfo when it is
 * 2; other values make the getters fall back to currentMode.
 */
class ModeManager {
    private var currentMode: Mode? = null
    //Edit mode: 1 while a new mode is being created, 2 while an existing mode is being edited
    var editMode: Int = 0
    var currentModeCreateInfo: ModeCreateInfo = ModeCreateInfo()
    var currentModeEditInfo: ModeEditInfo = ModeEditInfo()


    //Week day names by day number
    private val weekDays: MutableMap<Int, String> = HashMap()


    private val modeRepeatUIList: MutableList<ModeRepeatUI> = ArrayList()

    fun getWeekDays(): Map<Int, String> = weekDays

    fun getWeekDay(weekDayIndex: Int): String? {
        return weekDays[weekDayIndex]
    }

    fun getModeRepeatUIList(): MutableList<ModeRepeatUI> {
        return modeRepeatUIList
    }

    /**
     * Only the active draft is cleared. It has no effect when editMode is neither 1 nor 2.
     */
    fun deleteTimer() {
        when (editMode) {
            1 -> {
                currentModeCreateInfo.runType = ""
            }

            2 -> {
                currentModeEditInfo.runType = ""
            }

        }
    }

    /**
     * For editMode 1 or 2 this returns the draft's operand even when it is null and never falls
     * back to currentMode.
     */
    fun getInputOperand(): String? {
         when (editMode) {
            1 -> {
                return  currentModeCreateInfo.condition?.operand
            }

            2 -> {
                return  currentModeEditInfo.condition?.operand
            }


        }
         return currentMode?.condition?.operand
    }

     fun saveInputOperand(): String {
         var operand = getInputOperand()
         //Change the operand to the opposite value
         operand = if (operand == "and") "or" else "and"
         // When the draft has no condition, or editMode is neither 1 nor 2, nothing is stored, but
         // the toggled value is still returned.
         when (editMode) {
             1 -> {
                  currentModeCreateInfo.condition?.operand = operand
             }

             2 -> {
                  currentModeEditInfo.condition?.operand = operand
             }


         }
         return operand
     }



    /**
     * Returns the condition's own list object, so changes made through it change the draft
     * directly.
     */
    fun getModeInputs(): MutableList<ModeInput>? {
        when (editMode) {
            1 -> {
                return     currentModeCreateInfo.condition?.inputs
            }

            2 -> {
                return   currentModeEditInfo.condition?.inputs
            }

        }
        return  currentMode?.condition?.inputs
    }

    /**
     * Returns a new filtered list. Removing from it leaves the draft unchanged; use
     * deleteModeInput for that.
     */
    fun getModeInputsFilterDeviceState(): MutableList<ModeInput>? {
        when (editMode) {
            1 -> {
                return    currentModeCreateInfo.condition?.inputs?.filter {
                    it.inputType == "deviceState"
                }?.toMutableList()
            }

            2 -> {
                return   currentModeEditInfo.condition?.inputs?.filter {
                    it.inputType == "deviceState"
                }?.toMutableList()
            }

        }
        return  currentMode?.condition?.inputs?.filter {
            it.inputType == "deviceState"
        }?.toMutableList()

    }

    fun getModeInputsFilterRoomState(): MutableList<ModeInput>? {
        when (editMode) {
            1 -> {
                return    currentModeCreateInfo.condition?.inputs?.filter {
                    it.inputType == "roomState"
                }?.toMutableList()
            }

            2 -> {
                return   currentModeEditInfo.condition?.inputs?.filter {
                    it.inputType == "roomState"
                }?.toMutableList()
            }

        }
        return  currentMode?.condition?.inputs?.filter {
            it.inputType == "roomState"
        }?.toMutableList()
    }

    /**
     * Removes the first input equal to modeInput. It does nothing outside editMode 1 or 2 or when
     * the draft has no condition or inputs.
     */
    fun deleteModeInput(modeInput: ModeInput) {
        when (editMode) {
            1 -> {
                currentModeCreateInfo.condition?.inputs?.remove(modeInput)
            }

            2 -> {
                currentModeEditInfo.condition?.inputs?.remove(modeInput)
            }

        }

    }

    //Input device type, which maps the main attribute corresponding to the device, used to parse and process the status attribute of the corresponding device
    val inputDeviceStateTypes = mutableMapOf<String, Int>()

    /**
     * Convert device data
     */
    fun getInputDeviceOfDeviceState(callback: (List<InputDeviceCategory>) -> Unit) {
        // The list is built off the main thread, and the callback is invoked on that background
        // thread as well.
        GlobalScope.launch(Dispatchers.Default) {
            val types: MutableList<InputDeviceCategory> = arrayListOf()
            // With no home data the callback still runs, with an empty list.
            MyApplication.homeManager.getHomeData()?.floors?.forEach { f ->
                val rs: MutableList<InputRoomCategory> = arrayListOf()
                f.rooms?.forEach { r ->
                    val ds: MutableList<InputDeviceWithCheckedStatus> = arrayListOf()
                    // Device ids missing from the device map are skipped.
                    r.devices?.forEach { devId ->
                        MyApplication.deviceManager.getDeviceMap()[devId]?.let { dev ->
                            //Check if the device type corresponds to an input condition
                            if (inputDeviceStateTypes.containsKey(dev.type)) {
                                //Some special devices are processed separately
                                if (dev.type == Device_Type.ZIGBEE_SENSOR.getValue() || dev.type == Device_Type.MISCELLANEOUS.getValue()) {
                                    // Zigbee sensors are kept only when checkInputDevice finds a
                                    // usable property. Miscellaneous devices are kept only with a
                                    // "status" ability. Other listed types are kept as they are.
                                    if (dev.type == Device_Type.ZIGBEE_SENSOR.getValue()) {
                                        //Handle different Zigbee sensors
                                        if (!checkInputDevice(dev)) return@let
                                        else  null
                                    } else {
                                        //Some complex devices use the "status" to collect input conditions
                                        if (dev.type == Device_Type.MISCELLANEOUS.getValue() && dev.abilities?.contains("status") == true) {
                                            null
                                        } else return@let
                                    }

                                }else{
                                    null
                                }
                                //Check whether the device has been set to mode input
                                getModeInputsFilterDeviceState()?.firstOrNull { it.deviceId == devId }?.let {
                                    //Add
                                    ds.add(
                                        InputDeviceWithCheckedStatus(
                                            true, it
                                        )
                                    )
                                } ?: run {
                                    //Not selected yet: offer a new device state input without values
                                    ds.add(
                                        InputDeviceWithCheckedStatus(
                                            false, ModeInput(
                                                deviceId = devId,
                                                inputType = "deviceState",
                                                value = mutableListOf()
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    }
                    // Rooms with no eligible device are left out, so the UI never shows an empty
                    // room.
                    if (ds.size > 0) {
                        rs.add(InputRoomCategory(r._id, r.name, ds))
                    }
                }
                // Floors are left out the same way. The floor index becomes the category id as a
                // string, for example 2 becomes "2".
                if (rs.size > 0) {
                    types.add(
                        InputDeviceCategory(
                            f!!.floorIndex.toString(), f!!.name, rs
                        )
                    )
                }
            }

            callback(types)
        }
    }

    //Check Zigbee sensor device status input conditions
    private fun checkInputDevice(dev: Device): Boolean {

        //Here is how to process different types of Zigbee sensor devices. Determine the mode input conditions based on different attributes
        //1 Gas
        if (dev.properties?.get(Device_Type.SENSOR_GAS.getValue())?.value != null) {
            // Any one of the three properties having a non-null value is enough. They are checked
            // in this order and the first match returns.
            return true
        }
        //2 Water immersion
        if (dev.properties?.get(Device_Type.SENSOR_WATER.getValue())?.value != null) {
            return true
        }
        //3 Low battery alarm
        if (dev.properties?.get("batteryAlarm")?.value != null) {
            return true
        }
        return false
    }

    /**
     * Save a single device state input condition
     */
    fun saveModeInputOfDeviceState(
        selectedModeInputMap: LinkedHashMap<String, ModeInput>, callback: () -> Unit,
    ) {
        GlobalScope.launch(Dispatchers.Default) {
            //There are two situations that need to be handled here. First, the selected input condition may be unselected. At this time, the Key of the Map will be deleted. We need to find these deleted conditions and delete them. Secondly, we need to add some new conditions and add them to the input conditions.
            val modeInputsFilterDeviceState = getModeInputsFilterDeviceState()
            modeInputsFilterDeviceState?.forEach {
                // The Key in Map is the DeviceId of the corresponding InputCondition object
                if (it.inputType == "deviceState" && !selectedModeInputMap.keys.contains(it.deviceId)) {
                    deleteModeInput(it)
                }
            }
            //Handle the input conditions of the newly selected devices here
            if (editMode == 2) {
                //Add device status input conditions for the existing mode
                selectedModeInputMap.forEach { (devId, modeInput) ->
                    //Find the corresponding input condition from the condition list, and if it is not found, add it
                    if (modeInputsFilterDeviceState?.firstOrNull { it.deviceId == devId } == null) {
                        //Set to the current editing mode
                        currentModeEditInfo.condition?.inputs?.add(modeInput)
                    }
                }
            } else if (editMode == 1) {
                //Add device status input conditions for the mode being created
                selectedModeInputMap.forEach { (devId, modeInput) ->
                    //Find the existing input condition of this device
                    val md = modeInputsFilterDeviceState?.firstOrNull {
                        it.deviceId == devId
                    }
                    // An input that already exists for the device is kept, so its stored values
                    // win and the map's ModeInput for that device is ignored.
                    if (md == null) {
                        //Set to the current editing mode
                        currentModeCreateInfo.condition?.inputs?.add(modeInput)
                    }
                }
            }
            // Runs on a Dispatchers.Default thread after all removals and additions, so the
            // callback must switch threads itself before touching UI.
            callback()
        }
    }

}
