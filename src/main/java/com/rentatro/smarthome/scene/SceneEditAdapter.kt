/*
 * Shows each device of a scene as a list row and lets the user change the values the scene will
 * set. getView reuses a row through Holder and looks the device up in the application's device
 * map. It then calls setSwitchImg for the power icon and its toggle, and getPropertyStr for an
 * HTML summary of the other values. Both helpers copy each property they use into the item's
 * properties map, and a row tap sends that map to DeviceActivity. Taps do nothing unless
 * sceneManager.editMode is non-zero. Toggles save through sceneManager.saveDeviceProperty and then
 * redraw the list.
 */
package com.rentatro.smarthome.scene

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.scene.Property
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.customview.sectionlist.SectionListItem
import com.rentatro.smarthome.device.DeviceActivity

import java.io.Serializable

/**
 * The context inflates the rows and resolves the string resources used in the summaries.
 */
class SceneEditAdapter(val context: Context) : BaseAdapter() {

    /**
     * Each item's item field must be a ModeDeviceInfo, because getView casts it without a check.
     * setData stores the caller's list itself, not a copy, so the properties maps filled while
     * binding are shared with the caller.
     */
    private var mItems = mutableListOf<SectionListItem>()

    /**
     * Turns each JSON property entry from ModeDeviceInfo into a Property by parsing the entry's
     * string form.
     */
    val gson = Gson()
    val parse = JsonParser()

    override fun getItem(position: Int): Any {
        return mItems[position]
    }

    /**
     * The row position doubles as the id, so ids follow list order rather than the device.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mItems.size
    }

    /**
     * The row is built or reused first. Then the device is resolved, and only then are the views
     * filled, so every view of a recycled row is reset on both the found and the missing path.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: Holder
        var root: View
        if (convertView == null) {
            root = LayoutInflater.from(context).inflate(R.layout.item_scene_edit_device, null)
            holder = Holder()
            holder.root = root.findViewById(R.id.ll_root)
            holder.tvDeviceName = root.findViewById(R.id.tv_device_name)
            holder.tvOffline = root.findViewById(R.id.tv_offline)
            holder.ivDevicePower = root.findViewById(R.id.iv_device_power)
            holder.tvDevicePro = root.findViewById(R.id.tv_device_pro)
            holder.ivEnter = root.findViewById(R.id.iv_enter)
            // Keeping the Holder in the tag lets a recycled convertView skip the findViewById
            // lookups.
            root.tag = holder
        } else {
            root = convertView
            holder = root.tag as Holder
        }

        // The cast throws if an item carries anything other than a ModeDeviceInfo.
        val info = mItems[position].item as ModeDeviceInfo

        // If the id is not in deviceMap, the row's texts, power icon and click listeners are
        // cleared, so a recycled view does not keep another device's values.
        val device = MyApplication.deviceManager.deviceMap[info.deviceId]

        if (device == null) {
            holder.tvDeviceName.text = ""
            holder.tvOffline.visibility = View.GONE
            holder.tvDevicePro.text = ""
            holder.ivDevicePower.visibility = View.GONE
            holder.ivDevicePower.setOnClickListener(null)
            holder.root.setOnClickListener(null)
        }

        device?.let {
            holder.tvDeviceName.text = it.name
            // Any connection value other than 1, including a missing or zero state, shows the
            // offline label.
            if (it.connection != 1) {
                holder.tvOffline.visibility = View.VISIBLE
            } else {
                holder.tvOffline.visibility = View.GONE
            }

            // The icon and the summary are computed from the same ModeDeviceInfo and the same
            // device, so both reflect the scene's stored values for this position.
            setSwitchImg(holder.ivDevicePower, info, position, it)

            // getPropertyStr also resets the enter arrow and the row's enabled state on every
            // bind, so a recycled row does not stay disabled from a device type that hides them.
            val proStr = getPropertyStr(info, it, holder.ivEnter, position, holder.root)

            // The font color attributes inside proStr only take effect because the CSS-colors
            // option is passed here.
            holder.tvDevicePro.text = HtmlCompat.fromHtml(proStr, HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS)

            holder.root.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // While editMode is 0 the row is read-only and the tap is ignored.
                    if (MyApplication.sceneManager.editMode != 0) {
                        val intent = Intent(context, DeviceActivity::class.java)
                        intent.putExtra("deviceId", info.deviceId)
                        intent.putExtra("isSceneEdit", true)
                        // The position is captured at bind time, so the result can be matched back
                        // to this item even though the listener is replaced on each bind.
                        intent.putExtra("position", position)
                        // The result comes back to SceneEditActivity under SET_DEVICE_PROPERTY. The
                        // context must be that activity, or the cast below fails.
                        intent.putExtra("properties", mItems.get(position).properties as Serializable)
                        (context as SceneEditActivity).startActivityForResult(intent, SceneEditActivity.SET_DEVICE_PROPERTY)
                    }
                }
            })
        }
        return root
    }

    /**
     * Replaces the list and redraws all rows. Calling this with an empty list shows no rows.
     */
    fun setData(items: MutableList<SectionListItem>) {
        mItems = items
        notifyDataSetChanged()
    }

    /**
     * The power icon shows the first of these scene properties that is present: switch, then
     * position, then operate. If none is present, the icon is hidden. The click listener does not
     * follow that priority: it can change switch, operate and position on the same tap, saving and
     * redrawing after each change.
     */
    private fun setSwitchImg(ivDevicePower: ImageView, currentItem: ModeDeviceInfo, position: Int, device: Device) {
        Log.e("aaaaaaa", device.name + "---" + currentItem.properties)
        var p1 = currentItem.properties?.find { it["name"].asString == "switch" }
        var p2 = currentItem.properties?.find { it["name"].asString == "operate" }
        var p3 = currentItem.properties?.find { it["name"].asString == "position" }

        // New Property objects are parsed on every bind. After notifyDataSetChanged, the icon is
        // drawn again from currentItem.properties, not from these objects.
        var ps = if (p1 != null) gson.fromJson(p1.toString(), Property::class.java) else null
        var po = if (p2 != null) gson.fromJson(p2.toString(), Property::class.java) else null
        var pp = if (p3 != null) gson.fromJson(p3.toString(), Property::class.java) else null

        if (ps == null && po == null && pp == null) {
            ivDevicePower.visibility = View.GONE
        } else {
            ivDevicePower.visibility = View.VISIBLE

            if (ps != null) {
                // Only the exact string "1" shows the open icon; "0", an empty value or any other
                // text shows the off icon.
                if (ps.value == "1") {
                    ivDevicePower.setImageResource(R.drawable.device_list_switch_open)
                } else {
                    ivDevicePower.setImageResource(R.drawable.device_list_switch_off)
                }
                // Only switch is copied into the item's map here. Position and operate reach it
                // through getPropertyStr's curtain branch.
                mItems[position].properties["switch"] = ps
            } else if (pp != null) {
                var propertyPosition = device.properties?.get("position")
                // toInt throws if the stored position is not an integer string.
                var positionValue = pp.value.toInt()
                if (propertyPosition != null) {
                    // Example: with a device minimum of "0", a scene value of 0 shows the off icon
                    // and 40 shows the open icon. With no minimum defined, the icon is always
                    // open.
                    if (propertyPosition?.min != null && positionValue == propertyPosition.min?.toInt()) {
                        ivDevicePower.setImageResource(R.drawable.device_list_switch_off)
                    } else {
                        ivDevicePower.setImageResource(R.drawable.device_list_switch_open)
                    }
                } else {
                    ivDevicePower.setImageResource(R.drawable.device_list_switch_open)
                }
            } else if (po != null) {
                // The translate list maps names such as curtain_open to device codes. Example: if
                // curtain_open is 1 and the scene value is 1, the icon is open. A value that
                // matches neither code, such as the stop code, also shows open.
                val operateMap = device.properties?.get("operate")?.translate
                val open = operateMap?.find { it.key == "curtain_open" }?.value
                val close = operateMap?.find { it.key == "curtain_close" }?.value
                if (open != null && po.value.toInt() == open) {
                    ivDevicePower.setImageResource(R.drawable.device_list_switch_open)
                } else if (close != null && po.value.toInt() == close) {
                    ivDevicePower.setImageResource(R.drawable.device_list_switch_off)
                } else {
                    ivDevicePower.setImageResource(R.drawable.device_list_switch_open)
                }
            }

            ivDevicePower.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (MyApplication.sceneManager.editMode != 0) {
                        if (ps != null) {
                            // This is a two-way flip: "0" becomes "1", and every other value,
                            // including "1", becomes "0".
                            if (ps.value == "0") {
                                ps.value = "1"
                            } else {
                                ps.value = "0"
                            }

                            MyApplication.sceneManager.saveDeviceProperty(position, ps)
                            notifyDataSetChanged()
                        }

                        // Operate is only cycled when the scene has no position property. Open
                        // becomes close, stop becomes close, and close becomes open. A missing
                        // close code falls back to 0 and a missing open code falls back to 1. A
                        // value matching no code is saved unchanged.
                        if (po != null && pp == null) {
                            var operateMap = device.properties?.get("operate")?.translate
                            var open = operateMap?.find { it.key == "curtain_open" }?.value
                            var close = operateMap?.find { it.key == "curtain_close" }?.value
                            var stop = operateMap?.find { it.key == "curtain_stop" }?.value
                            if (open != null && po.value.toInt() == open) {
                                po.value = (close ?: 0).toString()
                            } else if (stop != null && po.value.toInt() == stop) {
                                po.value = (close ?: 0).toString()
                            } else if (close != null && po.value.toInt() == close) {
                                po.value = (open ?: 1).toString()
                            }

                            MyApplication.sceneManager.saveDeviceProperty(position, po)
                            notifyDataSetChanged()
                        }

                        // Position jumps between the ends of its range. Example: with min "0" and
                        // max "100", a value of 0 becomes "100" and 40 becomes "0". Without a
                        // device position definition, the value always becomes "0".
                        pp?.let {
                            var propertyPosition = device.properties?.get("position")
                            var positionValue = it.value.toInt()
                            if (propertyPosition != null && positionValue == propertyPosition.min?.toInt()) {
                                it.value = propertyPosition.max ?: "100"
                            } else {
                                it.value = propertyPosition?.min ?: "0"
                            }

                            MyApplication.sceneManager.saveDeviceProperty(position, it)
                            notifyDataSetChanged()
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds the summary text for a row by device type and fills the item's map as a side effect.
     * For each property, the scene's own value is used in the first color. If the scene has none,
     * the device's current value is used in the second color. Types without a branch return an
     * empty string.
     */
    private fun getPropertyStr(currentItem: ModeDeviceInfo, device: Device, ivEnter: ImageView,position: Int, root: LinearLayout): String {
        var propertyStr = ""
        // These defaults are restored before the type checks, because only some branches hide the
        // arrow or disable the row.
        ivEnter.visibility = View.VISIBLE
        root.isEnabled = true
        if (device.type == DeviceConfig.Device_Type.AIR_COND.value ||
            device.type == DeviceConfig.Device_Type.FRESH_AIR.value ||
            device.type == DeviceConfig.Device_Type.FLOOR_HEAT.value ||
            device.type == DeviceConfig.Device_Type.DEHUMIDIFIER.value
        ) {
            var ps = currentItem.properties?.find { it["name"].asString == "setTemp" }
            var temp = if (ps != null) gson.fromJson(ps.toString(), Property::class.java) else null

            //温度
            var tempColor = "#ffffff"
            // Falling back to the device value also switches to the second color, so the user can
            // tell which values the scene has not set yet.
            if (temp == null) {
                var pd = device.properties?.get("setTemp")
                if (pd != null) {
                    temp = Property(pd.name, pd.value)
                }
                tempColor = "#B5B4B4"
            }
            if (temp != null) {
                propertyStr =
                    "<font color=\"" + tempColor + "\">" + context.getString(R.string.room_temp_temp, temp.value) + "</font>"

                // Storing the chosen value, fallback included, means the properties sent to
                // DeviceActivity always include it whenever either source has it.
                mItems[position].properties["setTemp"] = temp
            }

            var ps1 = currentItem.properties?.find { it["name"].asString == "speed" }
            var speed =
                if (ps1 != null) gson.fromJson(ps1.toString(), Property::class.java) else null
            var speedColor = "#ffffff"
            if (speed == null) {
                var pd = device.properties?.get("speed")
                if (pd != null) {
                    speed = Property(pd.name, pd.value)
                }
                speedColor = "#B5B4B4"
            }
            if (speed != null) {
                // Two non-breaking spaces separate entries, and are added only after an entry
                // already exists, so the text never starts with a separator.
                propertyStr += if (propertyStr.isNotEmpty()) "&nbsp;&nbsp;" else ""
                propertyStr += "<font color=\"" + speedColor + "\">" + context.getString(
                    R.string.speed_temp,
                    MyApplication.deviceManager.getTranslateNameByProperty(
                        device.templateId,
                        "speed",
                        speed.value.toInt(),
                    )
                ) + "</font>"

                mItems[position].properties["speed"] = speed
            }

            var ps2 = currentItem.properties?.find { it["name"].asString == "mode" }
            var mode = if (ps2 != null) gson.fromJson(ps2.toString(), Property::class.java) else null
            var modeColor = "#ffffff"
            if (mode == null) {
                var pd = device.properties?.get("mode")
                if (pd != null) {
                    mode = Property(pd.name, pd.value)
                }
                modeColor = "#B5B4B4"
            }
            if (mode != null) {
                propertyStr += if (propertyStr.isNotEmpty()) "&nbsp;&nbsp;" else ""
                propertyStr += "<font color=\"" + modeColor + "\">" + context.getString(
                    R.string.mode_temp,
                    MyApplication.deviceManager.getTranslateNameByProperty(
                        device.templateId,
                        "mode",
                        mode.value.toInt(),
                    )
                ) + "</font>"

                mItems[position].properties["mode"] = mode
            }

            var ps3 = currentItem.properties?.find { it["name"].asString == "humidity" }
            var humidity =
                if (ps3 != null) gson.fromJson(ps3.toString(), Property::class.java) else null
            var humidityColor = "#ffffff"
            if (humidity == null) {
                var pd = device.properties?.get("humidity")
                if (pd != null) {
                    humidity = Property(pd?.name ?: "", pd.value)
                }
                humidityColor = "#B5B4B4"
            }
            if (humidity != null) {
                propertyStr += if (propertyStr.isNotEmpty()) "&nbsp;&nbsp;" else ""
                propertyStr += "<font color=\"" + humidityColor + "\">" + context.getString(
                    R.string.hum_temp,
                    MyApplication.deviceManager.getTranslateNameByProperty(
                        device.templateId,
                        "humidity",
                        humidity.value.toInt(),
                    ) + "%"
                ) + "</font>"

                mItems[position].properties["humidity"] = humidity
            }
        } else if (device.type == DeviceConfig.Device_Type.BULB.value) {
            var bright: Property? = null
            // For bulbs only brightness appears in the text. color and origColor are resolved the
            // same way but only copied into the map.
            var ps = currentItem.properties?.find { it["name"].asString == "brightness" }
            bright = if (ps != null) gson.fromJson(ps.toString(), Property::class.java) else null

            var brightColor = "#ffffff"
            if (bright == null) {
                var pd = device.properties?.get("brightness")
                if (pd != null) {
                    bright = Property(pd.name ?: "", pd.value)
                }
                brightColor = "#B5B4B4"
            }
            if (bright != null) {
                propertyStr += if (propertyStr.isNotEmpty()) "&nbsp;&nbsp;" else ""
                propertyStr += "<font color=\"" + brightColor + "\">" + context.getString(
                    R.string.brightness_temp,
                    bright.value
                ) + "%</font>"

                mItems[position].properties["brightness"] = bright
            }

            // Colors get no display-color choice because they are never rendered in the summary.
            var color: Property? = null
            var color2: Property? = null
            var ps2 = currentItem.properties?.find { it["name"].asString == "color" }
            color = if (ps2 != null) gson.fromJson(ps2.toString(), Property::class.java) else null

            if (color == null) {
                var pd = device.properties?.get("color")
                if (pd != null) {
                    color = Property(pd.name, pd.value)
                }
            }

            if (color != null) {
                mItems[position].properties["color"] = color
            }

            var ps3 = currentItem.properties?.find { it["name"].asString == "origColor" }
            color2 = if (ps3 != null) gson.fromJson(ps3.toString(), Property::class.java) else null

            if (color2 == null) {
                var pd = device.properties?.get("origColor")
                if (pd != null) {
                    color2 = Property(pd.name ?: "", pd.value)
                }
            }

            if (color2 != null) {
                mItems[position].properties["origColor"] = color2
            }
        } else if (device.type == DeviceConfig.Device_Type.CURTAIN.value) {
            var operate = device.properties?.get("operate")
            var positionProperty = device.properties?.get("position")

            // A curtain with operate but no position cannot be opened in DeviceActivity. The row
            // is disabled and its arrow hidden, so the power icon is the only control.
            if (operate != null && positionProperty == null) {
                ivEnter.visibility = View.INVISIBLE
                root.isEnabled = false
                var ps2 = currentItem.properties?.find { it["name"].asString == "operate" }
                var operateBean = if (ps2 != null) gson.fromJson(ps2.toString(), Property::class.java) else null

                var operateColor = "#ffffff"
                if (operateBean == null) {
                    // Because operate is non-null in this branch, the fallback always produces a
                    // Property, so operateBean is set from here on.
                    operateBean = Property(operate.name ?: "", operate.value)
                    operateColor = "#B5B4B4"
                }
                if (operateBean != null) {
                    //操作
                    var operateMap = device.properties?.get("operate")?.translate
                    var open = operateMap?.find { it.key == "curtain_open" }?.value
                    var close = operateMap?.find { it.key == "curtain_close" }?.value
                    var stop = operateMap?.find { it.key == "curtain_stop" }?.value

                    // Example: if the stored value equals the curtain_stop code, the stop text is
                    // shown. A value matching no code leaves an empty font element.
                    propertyStr = if (open != null && operateBean.value.toInt() == open) {
                        context.getString(R.string.operate_open)
                    } else if (close != null && operateBean.value.toInt() == close) {
                        context.getString(R.string.operate_close)
                    } else if (stop != null && operateBean.value.toInt() == stop) {
                        context.getString(R.string.operate_stop)
                    } else {
                        ""
                    }

                    propertyStr = "<font color=\"" + operateColor + "\">" + propertyStr + "</font>"

                    mItems[position].properties["operate"] = operateBean
                }
            } else {
                // This branch also covers curtains with neither operate nor position. In that case
                // nothing is shown, but the row stays enabled.
                var ps2 = currentItem.properties?.find { it["name"].asString == "position" }
                var currentPosition =
                    if (ps2 != null) gson.fromJson(ps2.toString(), Property::class.java) else null
                var positionColor = "#ffffff"
                if (currentPosition == null) {
                    currentPosition = if (positionProperty != null) {
                        Property(positionProperty.name, positionProperty.value)
                    } else {
                        null
                    }
                    positionColor = "#B5B4B4"
                }

                if (currentPosition != null) {
                    propertyStr += if (propertyStr.isNotEmpty()) "&nbsp;&nbsp;" else ""
                    propertyStr += "<font color=\"" + positionColor + "\">" + context.getString(
                        R.string.position_temp,
                        currentPosition?.value
                    ) + "%</font>"

                    mItems[position].properties["position"] = currentPosition
                }
            }
        } else if (device.type == DeviceConfig.Device_Type.SPEAKER.value) {
            // Speakers and miscellaneous devices get no summary. Their rows are disabled and the
            // arrow hidden, so tapping does not open DeviceActivity.
            ivEnter.visibility = View.INVISIBLE
            root.isEnabled = false
        } else if (device.type == DeviceConfig.Device_Type.MISCELLANEOUS.value) {
            ivEnter.visibility = View.INVISIBLE
            root.isEnabled = false
        }
        return propertyStr
    }


    /**
     * Holds one row's views. All fields are assigned once, when the row is inflated in getView,
     * before any other access.
     */
    inner class Holder {
        lateinit var root: LinearLayout
        lateinit var tvDeviceName: TextView
        lateinit var tvOffline: TextView
        lateinit var ivDevicePower: ImageView
        lateinit var tvDevicePro: TextView
        lateinit var ivEnter: ImageView
    }
}
