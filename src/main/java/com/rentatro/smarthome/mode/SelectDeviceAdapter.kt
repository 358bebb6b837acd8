/*
 * Shows a list of devices the user can check for a mode, and copies each row's checked flag into
 * maps owned by the caller. The type value fixes the mode for the adapter's whole life. When type
 * is 313 it reads mInputDeviceStateList and writes selectedModeInputMap; any other type reads
 * mDeviceList and writes selectedModeDeviceMap. A click flips a row's flag and asks for a rebind,
 * and the map is updated only during that rebind in onBindViewHolder. setData and setInputData
 * swap the backing list and redraw every row.
 */
package com.rentatro.smarthome.mode

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.DeviceWithCheckedStatus
import com.rentatro.smarthome.beans.mode.InputDeviceWithCheckedStatus
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

/**
 * Both maps are keyed by deviceId and changed in place, so the owner sees every change at once.
 * Two rows with the same deviceId share one map entry.
 */
class SelectDeviceAdapter constructor(
    val type: Int,
    private val selectedModeDeviceMap: LinkedHashMap<String, ModeDeviceInfo>,
    private val selectedModeInputMap: LinkedHashMap<String, ModeInput>
) :
    RecyclerView.Adapter<SelectDeviceAdapter.ViewHolder>() {
    var mDeviceList: List<DeviceWithCheckedStatus> = arrayListOf()
    var mInputDeviceStateList: List<InputDeviceWithCheckedStatus> = arrayListOf()
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvContent: TextView = itemView.findViewById(R.id.tv_device_check)
        val deviceBg: LinearLayout = itemView.findViewById(R.id.ll_device_bg)
        init {
            // Flips the checked flag of the row at adapterPosition in the list that type selects.
            // notifyItemChanged then reruns onBindViewHolder for that row, which redraws its
            // background and adds it to the map or removes it.
            itemView.setOnClickListener {
                if (type == 313) {
                    mInputDeviceStateList[adapterPosition].checked = !mInputDeviceStateList[adapterPosition].checked
                    notifyItemChanged(adapterPosition)
                } else {
                    mDeviceList[adapterPosition].checked = !mDeviceList[adapterPosition].checked
                    notifyItemChanged(adapterPosition)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // With a null parent, the layout_ attributes on the root of item_room_device are not
        // resolved against the RecyclerView.
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_room_device, null)
        return ViewHolder(inflate)
    }

    /**
     * Uses the same type switch as the click and bind code, so only the list that type picks is
     * ever counted or shown.
     */
    override fun getItemCount() = if (type == 313) mInputDeviceStateList.size else mDeviceList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (type == 313) {
            val inputDeviceWithCheckedStatus = mInputDeviceStateList[position]
            // The name and connection state come from the global deviceMap, not the row bean. If
            // the id is missing there, name stays null and the row shows no text.
            val device = MyApplication.deviceManager.deviceMap[inputDeviceWithCheckedStatus.device.deviceId]
            var name = device?.name
            // A connection value of 0 adds the offline suffix. For example, a device named Lamp
            // with connection 0 shows as "Lamp (离线)".
            if (device != null && device.connection == 0) {
                name += " (离线)"
            }
            holder.tvContent.text = name
            if (inputDeviceWithCheckedStatus.checked) {
                holder.deviceBg.setBackgroundResource(R.drawable.bg_mode_select_device_normal)
                // Adding a checked row and removing an unchecked one keeps the map in step with
                // the flag each time the row is bound. Rows that are never bound do not touch the
                // map.
                selectedModeInputMap[inputDeviceWithCheckedStatus.device.deviceId] = inputDeviceWithCheckedStatus.device
            } else {
                holder.deviceBg.setBackgroundResource(R.drawable.bg_mode_select_device_selected)
                selectedModeInputMap.remove(inputDeviceWithCheckedStatus.device.deviceId)
            }
        } else {
            val deviceWithCheckedStatus = mDeviceList[position]
            val device = MyApplication.deviceManager.deviceMap[deviceWithCheckedStatus.device.deviceId]
            var name = device?.name
            if (device != null && device.connection == 0) {
                name += " (离线)"
            }
            holder.tvContent.text = name
            // Same rule as the input branch, applied to selectedModeDeviceMap.
            if (deviceWithCheckedStatus.checked) {
                holder.deviceBg.setBackgroundResource(R.drawable.bg_mode_select_device_normal)
                selectedModeDeviceMap[deviceWithCheckedStatus.device.deviceId] =
                    deviceWithCheckedStatus.device
            } else {
                holder.deviceBg.setBackgroundResource(R.drawable.bg_mode_select_device_selected)
                selectedModeDeviceMap.remove(deviceWithCheckedStatus.device.deviceId)
            }
        }
    }

    /**
     * Stores the caller's list itself, so later clicks change the checked flags in the caller's
     * objects.
     */
    fun setData(typeList: List<DeviceWithCheckedStatus>) {
        this.mDeviceList = typeList
        notifyDataSetChanged()
    }

    fun setInputData(inputList: List<InputDeviceWithCheckedStatus>) {
        this.mInputDeviceStateList = inputList
        notifyDataSetChanged()
    }
}
