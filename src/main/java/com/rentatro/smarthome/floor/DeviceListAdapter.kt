/*
 * Binds one device card per device id: the id is resolved against the shared device map, and the
 * card's switch button, offline label, type icon, name and alarm badge are set from that device's
 * connection, abilities and properties. The type icon comes from a lookup key built from the
 * device type plus optional suffixes.
 */
package com.rentatro.smarthome.floor

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig

/**
 * 设备卡片列表的适配器，item 为设备 id
 */
class DeviceListAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_record_operate) {

    init {
        // Registering the button id makes BaseQuickAdapter send its taps to the item-child click
        // listener.
        addChildClickViewIds(R.id.ib_switch)
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        val deviceMap = MyApplication.deviceManager.deviceMap
        // An id that is missing from the map leaves the holder's views as they were last bound.
        val device = deviceMap[item] as Device?

        if (device != null) {
            // Only connection 1 counts as online; any other value hides the switch and shows the
            // offline label.
            if (device.connection == 1) {
                // An online device without the "status" ability gets neither the switch nor the
                // offline label.
                if (device.abilities?.contains("status") == true) {
                    holder.getView<ImageButton>(R.id.ib_switch).visibility =
                        View.VISIBLE
                    holder.getView<TextView>(R.id.tv_offline).visibility =
                        View.INVISIBLE

                    val switch = device.properties?.get("switch")
                    val playProperty = device.properties?.get("play")
                    // "switch" is checked before "play", so a device with both is drawn as a
                    // switch.
                    if (switch != null) {
                        holder.setImageResource(
                            R.id.ib_switch,
                            R.drawable.icon_device_switch
                        )
                        // Only the exact string "1" is drawn red; any other value is drawn gray.
                        if (switch.value == "1") {
                            holder.getView<ImageButton>(R.id.ib_switch)
                                .setColorFilter(ContextCompat.getColor(context, R.color.red_D8000F))
                        } else {
                            holder.getView<ImageButton>(R.id.ib_switch)
                                .setColorFilter(ContextCompat.getColor(context, R.color.gray_999999))
                        }
                    } else if (playProperty != null) {
                        // Each flag is the value of the translate entry with that key, or null if
                        // there is no translate list or no matching entry.
                        val playFlag: Int? =
                            playProperty.translate?.find { obj -> obj.key == "ba_play" }?.value
                        val pauseFlag: Int? =
                            playProperty.translate?.find { obj -> obj.key == "ba_pause" }?.value
                        // The raw value must be a decimal integer string for Integer.parseInt; for
                        // example, value "1" with ba_play mapped to 1 gives a red play icon, and a
                        // null flag never matches.
                        if (Integer.parseInt(playProperty.value) == playFlag) {
                            holder.setImageResource(
                                R.id.ib_switch,
                                R.drawable.icon_device_play
                            )
                            holder.getView<ImageButton>(R.id.ib_switch)
                                .setColorFilter(ContextCompat.getColor(context, R.color.red_D8000F))
                        } else if (Integer.parseInt(playProperty.value) == pauseFlag
                        ) {
                            holder.setImageResource(
                                R.id.ib_switch,
                                R.drawable.icon_device_play
                            )
                            holder.getView<ImageButton>(R.id.ib_switch).setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.gray_999999
                                )
                            )
                        } else {
                            // A play value that matches neither flag hides the button, and the
                            // offline label stays hidden from above.
                            holder.getView<ImageButton>(R.id.ib_switch).visibility =
                                View.INVISIBLE
                        }
                    } else {
                        holder.getView<ImageButton>(R.id.ib_switch).visibility =
                            View.INVISIBLE
                        holder.getView<TextView>(R.id.tv_offline).visibility =
                            View.INVISIBLE
                    }
                } else {
                    holder.getView<ImageButton>(R.id.ib_switch).visibility =
                        View.INVISIBLE
                    holder.getView<TextView>(R.id.tv_offline).visibility =
                        View.INVISIBLE
                }
            } else {
                holder.getView<ImageButton>(R.id.ib_switch).visibility = View.INVISIBLE
                holder.getView<TextView>(R.id.tv_offline).visibility = View.VISIBLE
            }

            // For a curtain with curtain type t the key becomes "<type>_t", and a zigbee sensor
            // with the "airsense" ability gets "<type>_airsense"; other types use the bare type.
            var imageDeviceType: String? = device.type
            if (device.type == DeviceConfig.Device_Type.CURTAIN.value) {
                val curtainType = MyApplication.deviceManager.getCurtainType(device)
                imageDeviceType += "_$curtainType"
            }

            if (device.type == DeviceConfig.Device_Type.ZIGBEE_SENSOR.value) {
                if (device.abilities?.contains("airsense") == true) {
                    imageDeviceType += "_airsense"
                }
            }

            // If no image is registered for the key, the icon keeps its previous drawable.
            val deviceTypeImage = MyApplication.deviceManager.deviceTypeImgs[imageDeviceType] as Int?
            if (deviceTypeImage != null) {
                holder.setImageResource(R.id.iv_icon, deviceTypeImage)
            }

            holder.getView<TextView>(R.id.tv_floor_room).visibility = View.INVISIBLE
            holder.setText(R.id.tv_device_name, device.name)

            // The badge is set in both branches, so a recycled card does not keep a badge from its
            // last device.
            if (MyApplication.alarmManager.checkDeviceUnhandledAlarm(device._id)) {
                holder.setVisible(R.id.iv_alarm, true)
            } else {
                holder.setVisible(R.id.iv_alarm, false)
            }

        }
    }
}
