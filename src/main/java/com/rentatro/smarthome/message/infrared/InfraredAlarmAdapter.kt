/*
 * Binds alarm records to list rows that show a location name and a formatted report time, with
 * paged loading and a delete tap on each row. convert reads alarm_area from the alarm's
 * propertyValue JSON, then getSecurityName looks that area up in the device's "sections" settings
 * in the app-wide device manager.
 */
package com.rentatro.smarthome.message.infrared

import android.annotation.SuppressLint
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.JsonParser
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.util.TimeUtil

class InfraredAlarmAdapter :
    BaseQuickAdapter<Alarm, BaseViewHolder>(layoutResId = R.layout.item_infrared_alarm),LoadMoreModule {
    val parse = JsonParser()
    init {
        // Registers tv_delete so taps on it reach the adapter's child-click listener.
        addChildClickViewIds(R.id.tv_delete)
    }
    @SuppressLint("SetTextI18n")
    override fun convert(holder: BaseViewHolder, item: Alarm) {
       // Any exception, such as propertyValue not being an object or lacking alarm_area, leaves
       // the location blank instead of failing the bind.
       var securityName =  try {
           val json = parse.parse(item.propertyValue)
           val sectionStr = json.asJsonObject["alarm_area"].asString
           getSecurityName(item.deviceId,sectionStr)
       }catch (e:Exception){
           e.printStackTrace()
           ""
       }
        holder.setText(R.id.tv_location,securityName?:"")
        if (item.reportedAt.isNotEmpty()) {
            holder.setText(R.id.tv_time,
                TimeUtil.getUITimeFromStamp(TimeUtil.getTimestampFromUtcStr(item.reportedAt)))
        } else {
            // Clearing the time keeps a recycled row from showing an earlier alarm's time.
            holder.setText(R.id.tv_time, "")
        }
    }

    /**
     * Returns the desc of the first section whose number equals area. For example, area "3" with
     * {"number":"3","desc":"Hall"} gives "Hall".
     */
    fun getSecurityName(deviceId:String,area:String):String{
        val device = MyApplication.deviceManager.deviceMap[deviceId]
        device?.let {
            val sectionList = it.settings?.get("sections")
            val array = sectionList?.asJsonArray
            array?.forEach { logic ->
                val sectionStr = logic.asJsonObject["number"].asString
                if (sectionStr !=null &&sectionStr == area) {
                 val name = logic.asJsonObject["desc"].asString
                 if (name!=null)
                     return name
                }
            }
        }
       // No configured description for this area: fall back to a generic label
       return "防区$area"
    }
}
