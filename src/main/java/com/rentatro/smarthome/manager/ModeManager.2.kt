package com.rentatro.smarthome.manager

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentatro.smarthome.beans.mode.AreaFloor
import com.rentatro.smarthome.beans.mode.InputProperty
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.ModeArea
import com.rentatro.smarthome.beans.mode.ModeCondition
import com.rentatro.smarthome.beans.mode.ModeGroupInfo
import com.rentatro.smarthome.beans.mode.ModeIcon
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.mode.ModeRepeat
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.mode.server.ModeOptionInfo
import com.rentatro.smarthome.beans.mode.server.ModeTimerInfo

class ModeManager {
    private var currentMode: Mode? =null//当前模式
    private var editMode:Int=0 //当前编辑模式 0:无效 1：本地新建模式 2：当前模式
    private var currentModeCreateInfo = ModeCreateInfo()//新建模式数据
    private var currentModeEditInfo = ModeEditInfo()//当前模式数据
    private val parse = JsonParser()
    lateinit var modeIconList: MutableList<ModeIcon>
    /**
     * Refills and returns the same currentModeEditInfo instance each call. Null fields in
     * currentMode fall back to defaults: duration -1, delay 0, frequency "once", until "-1",
     * operand "". The lists are rebuilt, so editing them leaves currentMode's lists unchanged.
     */
    fun initModeEditInfo(): ModeEditInfo {
        currentModeEditInfo._id = currentMode?._id
        currentModeEditInfo.name = currentMode?.name
        currentModeEditInfo.iconUrl = currentMode?.iconUrl
        currentModeEditInfo.homeId = currentMode?.homeId
        currentModeEditInfo.serial = currentMode?.serial
        currentModeEditInfo.shared = currentMode?.shared
        currentModeEditInfo.runType = currentMode?.runType
        currentModeEditInfo.enable = currentMode?.enable
        currentModeEditInfo.timer = ModeTimerInfo(
            start = currentMode?.timer?.start,
            duration = currentMode?.timer?.duration ?: -1,
            delay = currentMode?.timer?.delay ?: 0,
            repeat = ModeRepeat(
                frequency = currentMode?.timer?.repeat?.frequency ?: "once",
                extra = currentMode?.timer?.repeat?.extra,
                until = currentMode?.timer?.repeat?.until ?: "-1"
            )
        )
        currentModeEditInfo.area = ModeArea(
            all = currentMode?.area?.all,
            floors = copyAreaFloors(currentMode?.area?.floors)
        )
        // Only the first option of the current mode is carried over
        currentModeEditInfo.ops = mutableListOf(
            ModeOptionInfo(
                currentMode?.ops?.get(0)?.start,
                currentMode?.ops?.get(0)?.delay,
                copyOpsDevices(currentMode?.ops?.get(0)?.devices),
                copyOpsGroups(currentMode?.ops?.get(0)?.groups)
            )
        )

        currentModeEditInfo.condition=ModeCondition(
            start = currentMode?.condition?.start,
            end = currentMode?.condition?.end,
            repeat = ModeRepeat(
                frequency = currentMode?.condition?.repeat?.frequency ?: "once",
                extra = currentMode?.condition?.repeat?.extra,
                until = currentMode?.condition?.repeat?.until ?: "-1"
            ),
            operand = currentMode?.condition?.operand ?: "",
            inputs = copyConditionInputs(currentMode?.condition?.inputs)

        )
        return currentModeEditInfo
    }
    // Copies each floor with its own room id list
    private fun copyAreaFloors(floors: List<AreaFloor>?): MutableList<AreaFloor> {
        // A null floor list gives an empty list, and a floor with null roomIds gets an empty room
        // list.
        val mutableList = mutableListOf<AreaFloor>()
        floors?.forEach {
            val roomIds= mutableListOf<String>()
            it.roomIds?.forEach {
                roomIds.add(it)
            }
            mutableList.add(AreaFloor(it.floorId, roomIds = roomIds))
        }
        return mutableList
    }
      private fun copyConditionInputs(inputs: MutableList<ModeInput>?):MutableList<ModeInput> {
          val mutableList = mutableListOf<ModeInput>()
          inputs?.forEach { input ->
              mutableList.add(ModeInput(input.deviceId,input.inputType,copyInputDevicesProperty(input.properties)))
          }
    return mutableList
      }
    private fun copyInputDevicesProperty(properties: List<JsonObject>?):MutableList<JsonObject>{
        val mutableList = mutableListOf<JsonObject>()
        // Each property is rebuilt from JSON text with threshold written unquoted, so a threshold
        // of "25" comes back as the number 25. A missing key fails at asString.
        properties?.forEach {element ->
            val inputProperty = InputProperty(element["property"].asString,element["condition"].asString,element["threshold"].asString)
            mutableList.add(parse.parse("""{"property": "${inputProperty.property}","condition": "${inputProperty.condition}","threshold": ${inputProperty.threshold}}""").asJsonObject)

        }
        return mutableList
    }
    private fun copyOpsDevices(devices: MutableList<ModeDeviceInfo>?):MutableList<ModeDeviceInfo>{
        val mutableList = mutableListOf<ModeDeviceInfo>()
        devices?.forEach { deviceInfo ->
            mutableList.add(ModeDeviceInfo(deviceInfo.deviceId,copyOpsDevicesProperty(deviceInfo.properties)))
         }
        return mutableList
    }
    private fun copyOpsDevicesProperty(properties: List<JsonObject>?):MutableList<JsonObject>{
        val mutableList = mutableListOf<JsonObject>()
        // The value is written unquoted, so "1" comes back as the number 1 and "true" as a
        // boolean. A missing name or value fails at asString.
        properties?.forEach {element ->
            val deviceProperty = Property(element["name"].asString,element["value"].asString)
            mutableList.add(parse.parse("""{"name": "${deviceProperty.name}","value": ${deviceProperty.value}}""").asJsonObject)

        }
        return mutableList
    }
    /**
     * Types are copied into a new list, and properties are rebuilt the same way as device
     * properties.
     */
    private fun copyOpsGroups(groups: MutableList<ModeGroupInfo>?):MutableList<ModeGroupInfo>{
        val mutableList = mutableListOf<ModeGroupInfo>()
        groups?.forEach { groupInfo ->
            val types= mutableListOf<String>()
            groupInfo.type?.forEach {
                types.add(it)
            }
            mutableList.add(ModeGroupInfo(types,copyOpsDevicesProperty(groupInfo.properties)))
        }
        return mutableList
    }

     /**
      * Reads from the edit copy in mode 2 and the create copy in mode 1, otherwise from
      * currentMode. A null name reads as "".
      */
     val name: String
         // 获取
         get() = when(editMode){
             2-> currentModeEditInfo.name?:""
             1-> currentModeCreateInfo.name?:""
             0-> currentMode?.name?:""
             else-> currentMode?.name?:""
         }
     // 保存
     fun saveName(name: String) {
            // In mode 0 or any other value the name is dropped, since currentMode is never written
            // here.
            when(editMode){
                2-> currentModeEditInfo.name =name
                1-> currentModeCreateInfo.name =name
                else->{

                }
            }
     }
     /**
      * Unlike name, a null iconUrl in the selected source throws NullPointerException.
      */
     val iconUrl: String
         // 获取
         get() = when(editMode){
             2-> currentModeEditInfo.iconUrl!!
             1-> currentModeCreateInfo.iconUrl!!
             0-> currentMode?.iconUrl!!
             else-> currentMode?.iconUrl!!
         }
     // 保存
     fun saveIconUrl(iconUrl: String) {
            // Outside modes 1 and 2 the value is not stored.
            when(editMode){
                2-> currentModeEditInfo.iconUrl =iconUrl
                1-> currentModeCreateInfo.iconUrl =iconUrl
                else->{

                }
            }
     }

    /**
     * modeIconList must be assigned before this call. Returns null when no icon has a matching
     * icon_id.
     */
    fun findModeIconUpdateAt(path: String):String?{
         var modelIcon=modeIconList.find { icon ->
            icon.icon_id==path
        }
        return modelIcon?.updateAt
    }

     /**
      * A null shared flag in the selected source throws NullPointerException.
      */
     val share: Boolean
         // 获取
         get() = when(editMode){
             2-> currentModeEditInfo.shared!!
             1-> currentModeCreateInfo.shared!!
             0-> currentMode?.shared!!
             else-> currentMode?.shared!!
         }
     // 保存
     fun saveShare(share: Boolean) {
            // Outside modes 1 and 2 the value is not stored.
            when(editMode){
                2-> currentModeEditInfo.shared =share
                1-> currentModeCreateInfo.shared =share
                else->{

                }
            }
     }
}
