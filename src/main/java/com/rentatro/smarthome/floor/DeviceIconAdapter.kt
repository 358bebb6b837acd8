/*
 * Fills a row of floor-plan icons, one per device, with an optional extra automation icon. setData
 * swaps in the device list and the auto flag together and redraws everything. getItemCount,
 * getItemViewType and onBindViewHolder all read that same pair to decide where the extra icon sits
 * and which device each position shows. Each device's image is chosen from its type and then from
 * its switch property, its connection flag, its abilities or its unhandled alarms.
 */
package com.rentatro.smarthome.floor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig

class DeviceIconAdapter(context: Context) :
    RecyclerView.Adapter<DeviceIconAdapter.ViewHolder>() {

    val mContext: Context = context
    var mDeviceList: List<Device> = arrayListOf()


    companion object {
        const val TYPE_DEVICE = 0
        const val TYPE_AUTO = 1
    }

    /**
     * Null hides the automation icon; 1 puts a connected automation icon first; 0 puts an
     * unconnected one last. It is written only through setData.
     */
    var auto : Int? = null
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val floorDeviceIcon: ImageView = itemView.findViewById(R.id.iv_device_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_floor_device_icon, null)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // Example: 3 devices give 4 items when auto is set and 3 when auto is null.
        return if (auto != null) mDeviceList.size + 1 else mDeviceList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example with 3 devices: auto 1 makes position 0 the automation icon and positions 1 to 3
        // devices; auto 0 makes position 3 the automation icon. Every other position falls back to
        // the default type 0, which equals TYPE_DEVICE.
        return if (auto == 1 && position == 0) TYPE_AUTO else if (auto == 0 && position == mDeviceList.size) TYPE_AUTO else super.getItemViewType(
            position
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_AUTO) {
            // Only auto decides the automation image here, since getItemViewType has already
            // matched the position to auto.
            val typeValue = if (auto == 1) {
                R.drawable.floor_list_auto_connected
            } else {
                R.drawable.floor_list_auto_unconnect
            }
            holder.floorDeviceIcon.setImageResource(typeValue)
        } else {
            // Reset to visible on every bind, because a recycled holder may still be hidden from
            // an earlier sensor row.
            var deviceIconGone = View.VISIBLE
            // Skips past the leading automation icon: with auto 1, position 2 shows device index
            // 1.
            val i = if (auto == 1)  position - 1  else position
            val device = mDeviceList[i]
            val deviceType = device.type

            var properties = device.properties
            // A switch value of "1" counts as on for bulbs, fresh air units, dehumidifiers and
            // humidifiers; any other value, or a missing property, shows the off icon.
            val power = properties?.get("switch")?.value
            when {
                deviceType == DeviceConfig.Device_Type.BULB.value -> {
                    if (power == "1") {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_light_connected)
                    } else {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_light_unconnect)
                    }
                }
                deviceType == DeviceConfig.Device_Type.FRESH_AIR.value -> {
                    if (power == "1") {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_fresh_air_connected)
                    } else {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_fresh_air_unconnect)
                    }
                }
                deviceType == DeviceConfig.Device_Type.CURTAIN.value -> {
                    // Curtains, air sensors and speakers go by connection == 1 rather than by the
                    // switch.
                    if (device.connection == 1) {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_curtain_connnected)
                    } else {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_curtain_unconnet)
                    }
                }
                deviceType == DeviceConfig.Device_Type.ZIGBEE_SENSOR.value -> {
                    val abilityList = device.abilities
                    // A sensor without the airsense ability shows only when
                    // MyApplication.alarmManager reports an unhandled alarm for it; otherwise its
                    // icon is hidden.
                    if ( abilityList != null && abilityList.contains("airsense")) {
                        if (device.connection == 1) {
                            holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_air_sensor_connected)
                        } else {
                            holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_air_sensor_unconnect)
                        }
                    } else {
                        if (MyApplication.alarmManager.checkDeviceUnhandledAlarm(device._id)) {
                            holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_alarm)
                        } else {
                            deviceIconGone = View.GONE
                        }
                    }
                }
                deviceType == DeviceConfig.Device_Type.DEHUMIDIFIER.value -> {
                    if (power == "1") {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_dehu_connected)
                    } else {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_dehu_unconnect)
                    }
                }
                deviceType == DeviceConfig.Device_Type.AIR_HUMIDIFIER.value -> {
                    if (power == "1") {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_air_hum_connected)
                    } else {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_air_hum_unconnect)
                    }
                }
                deviceType == DeviceConfig.Device_Type.SPEAKER.value -> {
                    val property = properties?.get("play") //播放
                    val playValue = property?.translate?.find { it.key == "ba_play" }?.value
                    val pauseValue = property?.translate?.find { it.key == "ba_pause" }?.value
                    // The speaker counts as active only when it is connected and its play value
                    // equals the value that the property's translate list maps to the ba_play key.
                    if (device.connection == 1 && property?.value == playValue.toString()) {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_speaker_connected)
                    } else {
                        holder.floorDeviceIcon.setImageResource(R.drawable.icon_floor_speaker_unconnect)
                    }
                }
            }
            holder.floorDeviceIcon.visibility = deviceIconGone
        }
    }


    /**
     * The default null drops the automation icon. A full refresh is used because the item count
     * and the type at every position may both change.
     */
    fun setData(deviceList: List<Device>, auto: Int? = null) {
        this.mDeviceList = deviceList
        this.auto = auto
        notifyDataSetChanged()
    }
}
