/*
 * Binds each room entry to a row showing its floor and room names and a nested three-column grid
 * of its properties. Names are looked up in maps on homeManager. Taps on two row views go to the
 * base adapter's child-click handling, while a tap on a property inside the grid is forwarded
 * through the single OnListClickListener with the row's position, not the property's.
 */
package com.rentatro.smarthome.ui.home

import android.view.View

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.home.MyRoomDetail

class MyRoomAdapter(@LayoutRes val layoutRes: Int) : BaseQuickAdapter<MyRoomDetail, BaseViewHolder>(layoutRes) {
    /**
     * Holds one listener; each call to setOnListClickListener replaces it.
     */
    private var mOnListClickListener: OnListClickListener? = null

    interface OnListClickListener {
        fun onListClick(view: View, position: Int)
    }

    init {
        addChildClickViewIds(R.id.ll_my_room, R.id.ll_control_my_room)
    }

    override fun convert(holder: BaseViewHolder, item: MyRoomDetail) {
        // A floor or room id missing from the maps yields null, which string concatenation renders
        // as the text "null".
        val floorName = MyApplication.homeManager.floorIdToName[item.room.floorId.toInt()]
        val roomName = MyApplication.homeManager.roomIdToRoom[item.room._id]?.name
        holder.setText(R.id.tv_floor_room, floorName + roomName)

        val myPropertyRL = holder.getView<RecyclerView>(R.id.rl_property_list)
        // A new inner adapter and layout manager are created on every bind, including for recycled
        // rows.
        val myRoomPropertyAdapter = MyRoomPropertyAdapter(item.propertyList)
        myPropertyRL.layoutManager = GridLayoutManager(context, 3)
        myPropertyRL.adapter = myRoomPropertyAdapter
        // Report clicks on a property with the position of the enclosing room
        myRoomPropertyAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The row position is read at click time, so it follows moves but can be
                // RecyclerView.NO_POSITION during a pending layout.
                mOnListClickListener?.onListClick(view, holder.adapterPosition)
            }
        })
    }

    fun setOnListClickListener(onListClickListener: OnListClickListener) {
        mOnListClickListener = onListClickListener
    }
}
