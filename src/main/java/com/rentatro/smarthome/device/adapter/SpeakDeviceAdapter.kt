/*
 * Lists devices by id, showing each one's room name and a play indicator. Ids arrive through
 * setData. onBindViewHolder resolves each id in MyApplication.deviceManager.deviceMap, so a row
 * shows what that shared map holds at bind time. Clicks are passed to the listener registered with
 * setOnItemClickListener, and it receives the row's id string rather than the Device.
 */
package com.rentatro.smarthome.device.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device

class SpeakDeviceAdapter(
    private val context: Context
) : RecyclerView.Adapter<SpeakDeviceAdapter.ViewHolder>() {

    interface OnItemClickListener{
        fun onItemClick(view: View, id: String)
    }

    /**
     * Null until setOnItemClickListener is called; the safe call in the holder ignores clicks
     * before then.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    private var mDevices: List<String> = ArrayList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_speaker_device, null)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = mDevices.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val id = mDevices[position]
        // An id missing from deviceMap yields null, so the name text is set to null and the play
        // icon is left untouched.
        val device = MyApplication.deviceManager.deviceMap[id] as Device?
        holder.tvName.text = device?.roomName
        device?.let {
            // The play state is evaluated only for devices whose connection equals 1.
            if (device.connection == 1) {
                device.properties?.let { map ->
                    val property = map["play"]
                    // The "play" property's translate list maps keys to numeric codes, and the
                    // property's current value is compared against the codes for ba_play and
                    // ba_pause. For example, if ba_play's code were 1 and the value were "1",
                    // toInt gives 1, which matches, so the icon is shown.
                    val playValue = property?.translate?.find { translate -> translate.key == "ba_play" }?.value
                    val pauseValue = property?.translate?.find { translate -> translate.key == "ba_pause" }?.value
                    property?.let {
                        // A value that matches neither code leaves the icon's visibility as it
                        // was.
                        if (playValue == it.value.toInt()) {
                            holder.ivPlay.visibility = View.VISIBLE
                        } else if (pauseValue == it.value.toInt()) {
                            holder.ivPlay.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val ivPlay: ImageView = itemView.findViewById(R.id.iv_play)

        init {
            itemView.setOnClickListener {
                // adapterPosition is read when the click happens, so the reported id follows the
                // row's current position.
                mOnItemClickListener?.onItemClick(it, mDevices[adapterPosition])
            }
        }
    }

    fun setData(deviceList: List<String>) {
        mDevices = deviceList
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }
}
