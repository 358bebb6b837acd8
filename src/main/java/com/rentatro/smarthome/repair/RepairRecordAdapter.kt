/*
 * Binds each repair record row with its formatted time, phone and description, plus a nested
 * five-column grid of its pictures. Each row gets a fresh picture adapter, and a tap in that grid
 * is forwarded with the row's adapter position to the single registered OnPicClickListener.
 */
package com.rentatro.smarthome.repair

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.repair.RepairRecord
import com.rentatro.smarthome.util.TimeUtil

class RepairRecordAdapter:BaseQuickAdapter<RepairRecord, BaseViewHolder>(R.layout.item_repair_record) {


    override fun convert(holder: BaseViewHolder, item: RepairRecord) {
        // `createdAt` is parsed as a UTC string into a timestamp, which is then formatted for
        // display.
        val t= TimeUtil.getUITimeFromStamp(TimeUtil.getTimestampFromUtcStr(item.createdAt))
        holder.setText(R.id.tv_repair_time,context.getString(R.string.repair_time_temp,t))
        holder.setText(R.id.tv_phone,context.getString(R.string.phone_temp,item.phone))
        // A null or empty description is displayed as "无".
        holder.setText(R.id.tv_des,context.getString(R.string.problem_desc_temp,if (item.desc.isNullOrEmpty()) "无" else item.desc))
        val rl = holder.getView<RecyclerView>(R.id.rl_picture)
        // A new adapter and layout manager are created on every bind, which replaces whatever a
        // recycled row held before.
        val p=RepairRecordPictureAdapter(context)
        rl.layoutManager=GridLayoutManager(context,5)
        rl.adapter=p
        // When `pics` is null, the new picture adapter stays empty and the grid shows nothing.
        item.pics?.split(",")?.toMutableList()?.let {
            p.setData(it)
        }



        p.setOnItemClickListener(object :RepairRecordPictureAdapter.OnItemClickListener{
            override fun onItemClick(view: View, position: Int) {
                // `adapterPosition` is read when the tap happens, so it reflects the row's current
                // place in the list.
                mOnPicClickListener?.onPicClick(view,position,holder.adapterPosition)
            }
        })


    }

    /**
     * Stays null until `setOnPicClickListener` is called, and picture taps before that are
     * dropped.
     */
    private var mOnPicClickListener: OnPicClickListener?=null
    interface OnPicClickListener{
        fun onPicClick(view: View, position: Int,position2:Int)
    }

    fun setOnPicClickListener(onPicClickListener: OnPicClickListener){
        mOnPicClickListener=onPicClickListener

    }
}
