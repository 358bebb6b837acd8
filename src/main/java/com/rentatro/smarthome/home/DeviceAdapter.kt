/*
 * Shows one row per device category, with a localized name and an icon looked up by the category's
 * type key. setData filters the caller's list against the fixed keys of deviceTypeNames and merges
 * camera, security and lock entries into one "safe" row. onBindViewHolder then reads both maps for
 * each row. Item clicks pass through the ViewHolder to the registered listener with the adapter
 * position. The list starts empty, so no rows appear until setData runs.
 */
package com.rentatro.smarthome.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.home.DeviceType

class DeviceAdapter(private val context: Context) : androidx.recyclerview.widget.RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {


    private var mOnItemClickListener: OnItemClickListener? = null
    /**
     * After setData this holds at most one entry per key of deviceTypeNames, because each key is
     * matched with a single find.
     */
    var mDeviceTypeList: MutableList<DeviceType> = ArrayList()



    /**
     * Has the same eleven keys as deviceTypeNames, so every entry placed by setData finds an icon
     * here.
     */
    private val deviceTypeImgs = mutableMapOf(
            "air_cond" to R.drawable.home_device_air_cond,
            "floor_heat" to R.drawable.home_device_floor_heat,
            "fresh_air" to R.drawable.home_device_fresh_air,
            "safe" to R.drawable.home_device_safe,
            "speaker" to R.drawable.home_device_speaker,
            "sensor" to R.drawable.home_device_sensor,
            "bulb" to R.drawable.home_device_bulb,
            "network" to R.drawable.home_device_network,
            "curtain" to R.drawable.home_device_curtain,
            "dehumidifier" to R.drawable.home_device_dehumidifier,
            "miscellaneous" to R.drawable.home_device_other)

    private val deviceTypeNames = mutableMapOf(
            "air_cond" to R.string.air_cond,
            "fresh_air" to R.string.fresh_air,
            "floor_heat" to R.string.floor_heat,
            "bulb" to R.string.bulb,
            "curtain" to R.string.curtain,
            "dehumidifier" to R.string.dehumidifier,
            "speaker" to R.string.speaker,
            "sensor" to R.string.sensor,
            "safe" to R.string.safe,
            "network" to R.string.network,
            "miscellaneous" to R.string.miscellaneous)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_device, null))
    }

    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        var ivDevice: ImageView = itemView.findViewById(R.id.iv_device)
        var tvDevice: TextView = itemView.findViewById(R.id.tv_device)

        init {
            // The position is read at click time, so it indexes mDeviceTypeList as it is when the
            // click happens.
            itemView.setOnClickListener { view -> if (mOnItemClickListener != null) mOnItemClickListener!!.onItemClick(view, adapterPosition) }
        }
    }

    override fun getItemCount(): Int {
        return mDeviceTypeList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val deviceType: DeviceType = mDeviceTypeList[position]

        // Both lookups always succeed for lists built by setData. A missing key only arises if
        // mDeviceTypeList is edited directly, and then the recycled view keeps its previous text
        // and image.
        if (deviceTypeNames[deviceType.type] != null) {
            holder.tvDevice.text = context.getString(deviceTypeNames[deviceType.type]!!)
        }

        if (deviceTypeImgs[deviceType.type] != null) {
            holder.ivDevice.setImageResource(deviceTypeImgs[deviceType.type]!!)
        }

    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }


    /**
     * Clears the current list first, so each call shows only the rows built from deviceTypeList.
     * Rows follow the key order of deviceTypeNames, because mutableMapOf keeps insertion
     * order, not the order of deviceTypeList.
     */
    fun setData(deviceTypeList: List<DeviceType>) {
        mDeviceTypeList.clear()
        // Example: input [bulb, lock, camera, air_cond] gives rows air_cond, bulb, safe. Input
        // types that are not keys, such as lock and camera, are dropped except through the safe
        // branch.
        deviceTypeNames.forEach { (type, _) ->
            // 安防和摄像头
            if (type == "safe") {
                // 查找摄像头
                var safe = deviceTypeList.find { it.type == "camera" }
                // 查找安防
                if (safe == null) {
                    safe = deviceTypeList.find { it.type == "security" }
                }
                // 查找门锁
                if (safe == null) {
                    safe = deviceTypeList.find { it.type == "lock" }
                }


                // 若包含安防设备则显示
                if (safe != null) {
                    // The camera, security or lock entry that was found is not itself added. A new
                    // entry keyed "safe" takes its place, so one row covers all three types.
                    mDeviceTypeList.add(DeviceType("safe",""))
                }
            } else {
                val devType = deviceTypeList.find { it.type == type }
                if (devType != null) {
                    mDeviceTypeList.add(devType)
                }
            }
        }
        // The whole list is rebuilt on each call, so a full refresh is used instead of item-level
        // notifications.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener

    }
}
