/*
 * Binds a list of SceneIcon items into a RecyclerView, with one ImageView per item showing that
 * item's drawable resource. Each ViewHolder registers its click handler once, when it is created,
 * and forwards taps with the holder's adapter position to the listener set through
 * setOnItemClickListener.
 */
package com.rentatro.smarthome.scene

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.scene.SceneIcon

class SceneIconAdapter(private val context: Context) : RecyclerView.Adapter<SceneIconAdapter.ViewHolder>() {
    /**
     * Stays null until setOnItemClickListener is called; taps before then are ignored.
     */
    internal var mOnItemClickListener: OnItemClickListener? = null

    var mIconList: List<SceneIcon> = mutableListOf()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)

        init {
            itemView.setOnClickListener { view: View ->
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onItemClick(view, adapterPosition)
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_scene_icon, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // icon is used as a drawable resource ID.
        holder.ivIcon.setImageResource(mIconList[position].icon)
    }

    override fun getItemCount(): Int = mIconList.size

    fun setData(iconList: List<SceneIcon>) {
        mIconList = iconList
        // Replaces the whole list and rebinds every visible item, with no diffing.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }
}
