/*
 * Shows a list of AirSensorProperty entries as RecyclerView rows, each with an icon, a label and
 * an optional description. Colors come as resource ids and are resolved against the adapter's
 * context. setData replaces the whole list and triggers a full rebind. onBindViewHolder then reads
 * the entry at each position and pushes its icon, tint, text and colors into the views the holder
 * cached.
 */
package com.rentatro.smarthome.device.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.device.AirSensorProperty

class AirSensorAdapter (
    val mContext: Context
) : RecyclerView.Adapter<AirSensorAdapter.ViewHolder>(){

    /**
     * Starts empty, so getItemCount reports zero until setData supplies a list; assignment keeps a
     * reference to the caller's list.
     */
    var mPropertyList: List<AirSensorProperty> = ArrayList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_air_sensor, null)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = mPropertyList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val property = mPropertyList[position]
        holder.ivProp.setImageResource(property.img)
        // imgColor, textColor and desColor are color resource ids, turned into ARGB ints through
        // ContextCompat.getColor before they are applied.
        holder.ivProp.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(mContext, property.imgColor))
        holder.tvProp.text = property.text
        holder.tvProp.setTextColor(ContextCompat.getColor(mContext, property.textColor))
        // des and desColor are each applied only when non-null, so a null leaves the text or color
        // the view already had.
        holder.tvDes.let {
            property.des?.let { des -> it.text = des }
            property.desColor?.let { color -> it.setTextColor(ContextCompat.getColor(mContext, color)) }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once per holder, so binding does not repeat findViewById.
         */
        var ivProp: ImageView = itemView.findViewById(R.id.iv_property)
        var tvProp: TextView = itemView.findViewById(R.id.tv_property)
        var tvDes: TextView = itemView.findViewById(R.id.tv_des)
    }


    /**
     * notifyDataSetChanged rebinds every visible row, because no per-item difference is computed.
     */
    fun setData(propertyList: List<AirSensorProperty>) {
        mPropertyList = propertyList
        notifyDataSetChanged()
    }
}
