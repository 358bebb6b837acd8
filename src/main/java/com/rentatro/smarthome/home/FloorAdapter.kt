/*
 * Shows floors as rows, each with the floor name and an icon that Glide loads from the URL built
 * by homeManager, falling back to a default drawable on failure. setData stores the list,
 * recomputes the item width from the floor count and the screen width, then refreshes.
 * onBindViewHolder applies that width to every item. Clicks reach the registered listener with the
 * adapter position.
 */
package com.rentatro.smarthome.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.home.Floor

import q.rorbin.badgeview.DisplayUtil

class FloorAdapter(private val context: Context) : androidx.recyclerview.widget.RecyclerView.Adapter<FloorAdapter.ViewHolder>() {
    private var mOnItemClickListener: OnItemClickListener? = null

    /**
     * setData stores the caller's list reference here rather than a copy.
     */
    private var mFloorList: List<Floor> = ArrayList()

    /**
     * This is a raw pixel value used until setData recomputes it, because it goes straight into
     * LayoutParams.
     */
    private var width = 82
    private var height = 50

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_floor, null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mFloorList.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each bind gets new params using the width from the last setData, while the height wraps
        // the content.
        val lp = LinearLayout.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT)
        holder.itemView.layoutParams = lp
        val floor: Floor = mFloorList[position]
        holder.tvFloorItem.text = floor.name
        val url: String = MyApplication.homeManager.getImageUrl(floor.icon)
        Glide.with(context).load(url)
                .error(R.drawable.home_floor_default).into(holder.ivFloor)


    }

    fun setData(floors:List<Floor>,screenWidth:Int){
        mFloorList = floors
        // The width is computed before the refresh so that the rebound rows pick up the new value.
        calculateWidth(mFloorList.size,screenWidth)
        notifyDataSetChanged()
    }

    private fun calculateWidth(size: Int, screenWidth: Int) {
        if (size > 4) {
            // Example: with screenWidth 1080 and 15dp equal to 45px, 1035 / 9 = 115 in integer
            // division, and 115 * 2 = 230px. That width fits about four and a half items across.
            width = (screenWidth - DisplayUtil.dp2px(context, 15f)) / 9 * 2
        } else {
            // Four or fewer floors get a fixed 80dp each, whatever the screen width.
            width = DisplayUtil.dp2px(context, 80.0f)
        }
        height = DisplayUtil.dp2px(context, 50f)
    }


    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val tvFloorItem: TextView = itemView.findViewById(R.id.tv_floor_item)
        val ivFloor: ImageView = itemView.findViewById(R.id.iv_floor)
        init {
            itemView.setOnClickListener { view -> if (mOnItemClickListener != null) mOnItemClickListener!!.onItemClick(view, adapterPosition) }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    private fun floorImgUrl(res: String?): String {
        if (res != null && res.startsWith("http")) {
            return res
        }
        return "https://admin.example/api/v1/scenes/floor2d.png?id=$res"
    }

}
