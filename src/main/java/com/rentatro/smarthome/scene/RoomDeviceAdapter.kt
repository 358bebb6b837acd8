/*
 * Lists a room's devices in a grid and lets the user toggle each one, keeping the flag on the
 * DeviceWithCheckedStatus items. Binding updates the shared selectedModeDeviceMap: a checked item
 * is put under its deviceId and an unchecked one is removed, so the map only reflects rows that
 * have been bound. setData swaps the list and redraws everything. A click flips a flag and rebinds
 * that row, which syncs the map again.
 */
package com.rentatro.smarthome.scene

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.DeviceWithCheckedStatus
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * 场景房间和设备的适配器
 */
class RoomDeviceAdapter(
    private val context: Context,
    private val selectedModeDeviceMap: LinkedHashMap<String, ModeDeviceInfo>
) : RecyclerView.Adapter<RoomDeviceAdapter.ViewHolder>() {

    var mDeviceList: List<DeviceWithCheckedStatus> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_room_device, null))
    }

    override fun getItemCount(): Int {
        return mDeviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val modeDeviceStatus = mDeviceList[position]
        // The name and online state come from the live device registry, not the list item. If the
        // id is missing, device is null, the offline branch is skipped and the text is set to
        // null.
        val device = MyApplication.deviceManager.deviceMap[modeDeviceStatus.device.deviceId]
        val name = device?.name
        if (device?.connection == 0) {
            holder.tvContent.text = "$name (离线)"
        } else {
            holder.tvContent.text = name
        }
        // 设备选中模式
        if (modeDeviceStatus.checked) {
            holder.deviceBg.setBackgroundResource(R.drawable.bg_orange_10)
            selectedModeDeviceMap[modeDeviceStatus.device.deviceId] = modeDeviceStatus.device
        } else {
            holder.deviceBg.setBackgroundResource(R.drawable.bg_dark_gray_10)
            selectedModeDeviceMap.remove(modeDeviceStatus.device.deviceId)
        }
    }

    /**
     * 刷新房间设备数据
     */
    fun setData(typeList: List<DeviceWithCheckedStatus>) {
        mDeviceList = typeList
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // 场景房间设备选择器
        val tvContent: TextView = itemView.findViewById(R.id.tv_device_check)
        // 场景房间设备背景
        val deviceBg: LinearLayout = itemView.findViewById(R.id.ll_device_bg)

        init {
            itemView.setOnClickListener {
                // 本地维护选中状态
                mDeviceList[adapterPosition].checked = !mDeviceList[adapterPosition].checked
                notifyItemChanged(adapterPosition)
            }
        }
    }
}
