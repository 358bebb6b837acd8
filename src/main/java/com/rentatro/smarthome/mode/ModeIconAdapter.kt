/*
 * Turns a list of ModeIcon into grid cells whose images Glide loads from a server URL built from
 * each icon_id, showing a default drawable while loading or on error. Each ViewHolder forwards
 * taps on its item view, with the adapter position, to the one listener set through
 * setOnItemClickListener. setData swaps the list and redraws every row.
 */
package com.rentatro.smarthome.mode

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.ModeIcon
import com.rentatro.smarthome.network.RetrofitFactory

class ModeIconAdapter(private val context: Context) :
    RecyclerView.Adapter<ModeIconAdapter.ViewHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null
    /**
     * This is public and can be reassigned directly, but only setData also notifies the
     * RecyclerView.
     */
    var mIconList: List<ModeIcon> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Because the parent is null, the item root's layout_ attributes are not applied, and the
        // layout manager supplies default params.
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_mode_icon, null)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mIconList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The URL is the base URL, then /assets/app/scene/, then the icon_id, then .png, so the
        // icon_id alone selects the image file.
        val icon = "${RetrofitFactory.baseUrl}/assets/app/scene/" +
                "${mIconList[position].icon_id}.png"

        Glide.with(context)
            .load(icon)
            .signature(ObjectKey(icon + MyApplication.modeManager.findModeIconUpdateAt(mIconList[position].icon_id)))
            .placeholder(R.drawable.icon_mode_default)
            .error(R.drawable.icon_mode_default)
            .into(holder.ivIcon)
    }

    fun setData(iconList: List<ModeIcon>) {
        // The list reference is stored as given, and notifyDataSetChanged rebinds all visible
        // rows.
        mIconList = iconList
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)

        init {
            itemView.setOnClickListener {
                // The listener is read when the click happens, so one set after holders are
                // created still receives clicks, and adapterPosition is resolved at that moment.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onItemClick(it, adapterPosition)
                }
            }
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
