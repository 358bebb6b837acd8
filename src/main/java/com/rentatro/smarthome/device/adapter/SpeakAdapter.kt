/*
 * Shows one row per floor, each with the floor name above a nested three-column grid of that
 * floor's devices. setData swaps in the floor list and redraws every row, and binding flattens all
 * of a floor's rooms into one list for the grid.
 */
package com.rentatro.smarthome.device.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.devicelist.Floor

/**
 * @ClassName SpeakAdapter
 */
class SpeakAdapter(private val context: Context) : RecyclerView.Adapter<SpeakAdapter.ViewHolder>() {
    /**
     * Floors currently shown; it starts empty, so no rows exist until setData is called.
     */
    private var mFloorDevices = listOf<Floor>()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val floorName: TextView = itemView.findViewById(R.id.tv_floor_name)
        val rlDevice: RecyclerView = itemView.findViewById(R.id.rl_devices)

        init {
            // The grid and its SpeakDeviceAdapter are created once per holder, and
            // onBindViewHolder depends on this because it casts the existing adapter and only
            // replaces its data.
            rlDevice.layoutManager = GridLayoutManager(context, 3)
            val spacingInPx = context.resources.getDimensionPixelSize(R.dimen.speaker_device_spacing)
            val spacingInPy = context.resources.getDimensionPixelSize(R.dimen.speaker_device_spacing)
            // 设置 adapter
            rlDevice.adapter = SpeakDeviceAdapter(context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_speaker, null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mFloorDevices.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val floor = mFloorDevices[position]
        holder.floorName.text = floor.floorName
        val adapter = holder.rlDevice.adapter as SpeakDeviceAdapter
        // Rooms are merged in order with no separators, so a floor whose rooms hold 2 and 3
        // devices gives one grid of 5 entries.
        val list = mutableListOf<String>()
        for (room in floor.rooms) {
            list.addAll(room.devices)
        }
        adapter.setData(list)
    }


    /**
     * Keeps the given list reference and redraws every row, with no per-item diffing.
     */
    fun setData(floorList: List<Floor>) {
        this.mFloorDevices = floorList
        notifyDataSetChanged()
    }
}
