/*
 * Lists the camera channels of one device in a RecyclerView, one row per entry of its camera info
 * list, each showing the camera name. The caller passes in a device with setData, which replaces
 * the whole list and refreshes every row. A tap on a row reports the view and its adapter position
 * to the listener registered through setOnItemClickListener.
 */
package com.rentatro.smarthome.safe

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.R
import com.videogo.openapi.bean.EZDeviceInfo

class SelectCameraAdapter(val mContext: Context) : RecyclerView.Adapter<SelectCameraAdapter.ViewHolder>() {
    /**
     * Assigning this directly does not refresh the list; setData also notifies the adapter.
     */
    var mDeviceInfo: EZDeviceInfo? = null
    private var mOnItemClickListener: OnItemClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated without a parent, so the layout params on the item root are not applied to the
        // row.
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.item_select_camera,
            null
        )
        return ViewHolder(view)
    }

    /**
     * Returns zero when no device is set or its camera list is null or empty, otherwise the list
     * size; a device with 3 cameras gives 3 rows.
     */
    override fun getItemCount(): Int {
        if (mDeviceInfo == null) {
            return 0
        }
        if (mDeviceInfo!!.cameraInfoList == null) {
            return 0
        }
        return if (mDeviceInfo!!.cameraInfoList.size > 0) {
            mDeviceInfo!!.cameraInfoList.size
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding only happens when getItemCount was non-zero, so mDeviceInfo is set here.
        val cameraName = mDeviceInfo!!.cameraInfoList[position].cameraName
        holder.tvCameraName.text = cameraName
        // The position is captured at bind time; rows are bound again after setData because it
        // calls notifyDataSetChanged.
        holder.itemView.setOnClickListener { mOnItemClickListener?.onItemClick(it, position) }
    }

    fun setData(deviceInfo: EZDeviceInfo?) {
        mDeviceInfo = deviceInfo
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         val tvCameraName: TextView = itemView.findViewById(R.id.tv_camera_name)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

}
