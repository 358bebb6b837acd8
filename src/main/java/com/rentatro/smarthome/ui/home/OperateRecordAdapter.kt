/*
 * Binds a list of operation records to RecyclerView rows, looking up each device record's live
 * state in the app-wide device manager. For a device record it chooses between an offline label
 * and a switch or play button, colours the button by the current property value, and sets an icon,
 * the floor and room text and the name. setData replaces the whole list and redraws every row.
 * Click listeners are registered through setters and called from each ViewHolder with the adapter
 * position.
 */
package com.rentatro.smarthome.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.home.OperateRecord
import com.rentatro.smarthome.config.DeviceConfig

class OperateRecordAdapter(private val context: Context) : RecyclerView.Adapter<OperateRecordAdapter.ViewHolder>() {
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnChildClickListener: OnChildClickListener? = null

    /**
     * Replaced wholesale by setData; assigning it directly does not notify the adapter.
     */
    var mOperateRecordList: List<OperateRecord> = ArrayList<OperateRecord>()

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    interface OnChildClickListener {
        fun onChildClick(view: View, position: Int, deviceId: String)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ibSwitch: ImageButton = itemView.findViewById(R.id.ib_switch)
        val tvOffline: TextView = itemView.findViewById(R.id.tv_offline)
        var ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        var tvFloorRoom: TextView = itemView.findViewById(R.id.tv_floor_room)
        val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)

        /**
         * The listener fields are read at click time, so listeners set after rows exist still
         * receive clicks; NO_POSITION skips clicks on rows whose position is no longer valid.
         */
        init {
            itemView.setOnClickListener { v ->
                if (mOnItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    mOnItemClickListener?.onItemClick(v, adapterPosition)
                }
            }

            ibSwitch.setOnClickListener { v ->
                if (mOnChildClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // The record's recordId is passed as the device id; for device records it is
                    // the same key used to look the device up in deviceMap.
                    mOnChildClickListener?.onChildClick(v, adapterPosition, mOperateRecordList[adapterPosition].recordId)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mOperateRecordList!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_record_operate, null)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = mOperateRecordList!![position]

        // Only "device" records are bound; "mode" records get no view updates.
        if (record.recordType == "device") {
            val device = MyApplication.Companion.deviceManager.deviceMap.get(record.recordId)

            // A device counts as online only when connection is exactly 1; a recordId missing from
            // deviceMap is also shown as offline.
            if (device == null || device.connection != 1) {
                // Unknown or disconnected device: show the offline label instead of the switch
                holder.ibSwitch.visibility = View.INVISIBLE
                holder.tvOffline.visibility = View.VISIBLE
            } else if (device.abilities?.contains("status") == true) {
                holder.ibSwitch.visibility = View.VISIBLE
                holder.tvOffline.visibility = View.INVISIBLE

                val switchProperty = device.properties?.get("switch")
                val playProperty = device.properties?.get("play")

                // A "switch" property takes precedence over "play". A value of "1" gives red, and
                // any other value gives gray.
                if (switchProperty != null) {
                    holder.ibSwitch.setImageResource(R.drawable.icon_device_switch)

                    if (switchProperty.value == "1") {
                        holder.ibSwitch.setColorFilter(ContextCompat.getColor(context, R.color.red_D8000F))
                    } else {
                        holder.ibSwitch.setColorFilter(ContextCompat.getColor(context, R.color.gray_da))
                    }
                } else if (playProperty != null) {
                    // Looks up the numeric codes for the "ba_play" and "ba_pause" keys in the
                    // translate table. If the play value is "3" and ba_play maps to 3, the row
                    // shows a red play icon. The value must parse as an integer, because
                    // Integer.parseInt throws otherwise.
                    val value1 = playProperty.translate?.find { translate -> translate.key == "ba_play" }?.value
                    val value2 = playProperty.translate?.find { translate -> translate.key == "ba_pause" }?.value

                    if (Integer.parseInt(playProperty.value) == value1) {
                        holder.ibSwitch.setImageResource(R.drawable.icon_device_play)
                        holder.ibSwitch.setColorFilter(ContextCompat.getColor(context, R.color.red_D8000F))
                    } else if (Integer.parseInt(playProperty.value) == value2) {
                        holder.ibSwitch.setImageResource(R.drawable.icon_device_play)
                        holder.ibSwitch.setColorFilter(ContextCompat.getColor(context, R.color.gray_da))
                    } else {
                        // The offline label stays INVISIBLE from the earlier branch, so neither
                        // control is shown.
                        holder.ibSwitch.visibility = View.INVISIBLE
                    }
                } else {
                    holder.ibSwitch.visibility = View.INVISIBLE
                    holder.tvOffline.visibility = View.INVISIBLE
                }
            } else {
                holder.ibSwitch.visibility = View.INVISIBLE
                holder.tvOffline.visibility = View.INVISIBLE
            }

            // The icon key for curtains is the device type plus "_" plus the result of
            // getCurtainType. Other types use the plain type.
            var deviceType = device?.type
            if (device?.type == DeviceConfig.Device_Type.CURTAIN.value) {
                deviceType = deviceType + "_" + MyApplication.Companion.deviceManager.getCurtainType(device)
            }

            val deviceIcon = MyApplication.Companion.deviceManager.deviceTypeImgs.get(deviceType)
            // When no icon is mapped, the row keeps whatever image the view already had.
            if (deviceIcon != null) {
                holder.ivIcon.setImageResource(deviceIcon)
            }

            // Floor and room names are joined with no separator.
            holder.tvFloorRoom.text = device?.floorName + device?.roomName
            holder.tvDeviceName.text = device?.name ?: ""
        } else if (record.recordType == "mode") {
        }
    }

    fun setData(recordList: List<OperateRecord>) {
        mOperateRecordList = recordList
        // notifyDataSetChanged rebinds every visible row, so the online state and property colours
        // are refreshed together.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    fun setOnChildClickListener(onChildClickListener: OnChildClickListener) {
        mOnChildClickListener = onChildClickListener
    }
}
