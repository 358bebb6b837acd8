/*
 * Binds a list of OperateUIDetail entries to the rows of a RecyclerView. setData swaps in a whole
 * list and redraws every row. onBindViewHolder copies four text fields into the row and shows or
 * hides the state label. Each holder looks up its five TextViews once, so binding only sets
 * values.
 */
package com.rentatro.smarthome.operate

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.operate.OperateUIDetail

class OperateDetailAdapter(private val context: Context) : RecyclerView.Adapter<OperateDetailAdapter.ViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until setData is called.
     */
    var mOpeDetailList: List<OperateUIDetail> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // With a null parent, the root layout params from the item XML are not applied to the row.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_operate_detail, null)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mOpeDetailList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mOpeDetailList[position]
        holder.tvName.text = item.title
        holder.tvCreate.text = item.cmdTime
        holder.tvDesc.text = item.cmdDesc
        holder.tvLocation.text = item.roomName
        // Only true hides the state label; every other value shows it again, which matters because
        // recycled rows keep the last visibility set.
        if (item.state == true) {
            holder.tvState.visibility = View.GONE
        } else {
            holder.tvState.visibility = View.VISIBLE
        }
    }

    /**
     * The list is stored by reference, not copied, so later changes to the caller's list are not
     * announced to the view.
     */
    fun setData(list: List<OperateUIDetail>) {
        mOpeDetailList = list
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById<TextView>(R.id.operate_detail_item_name)
        val tvCreate = itemView.findViewById<TextView>(R.id.operate_detail_item_create)
        val tvLocation = itemView.findViewById<TextView>(R.id.operate_detail_item_location)
        val tvState = itemView.findViewById<TextView>(R.id.operate_detail_item_state)
        val tvDesc = itemView.findViewById<TextView>(R.id.operate_detail_item_desc)
    }

}
