/*
 * Draws the floor/room list as sections, with header rows for floors and normal rows for rooms.
 * Each row is tinted by its isEnable flag and shows its icon only when isSelect is set. The
 * activity owns the list and flips those flags, and this adapter only reads them on each rebind.
 */
package com.rentatro.smarthome.mode

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.FloorRoom
import com.rentatro.smarthome.beans.mode.FloorRoomSection

class SelectEffectiveAreaAdapter(val layoutResId: Int,
                                 val   sectionHeadResId: Int,
                                 val content: MutableList<FloorRoomSection>):BaseSectionQuickAdapter<FloorRoomSection,BaseViewHolder>(sectionHeadResId, content) {

    init {
        // The header layout goes to the superclass constructor, and the room row layout is
        // registered here.
        setNormalLayout(layoutResId)
    }
    override fun convert(holder: BaseViewHolder, item: FloorRoomSection) {
        // Room rows must hold a FloorRoom in obj, or this cast throws a ClassCastException.
        val obj = item.obj as FloorRoom
        holder.setText(R.id.tv_room_name,obj.roomName)

        // Enabled rows use the accent icon tint and dark text, and disabled rows turn both grey.
        if (item.isEnable) {

            (holder.getView(R.id.iv_room_name) as ImageView).imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
            (holder.getView(R.id.tv_room_name) as TextView).setTextColor(ContextCompat.getColor(context, R.color.black_333333))
        } else {
            (holder.getView(R.id.iv_room_name) as ImageView).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black_999))
            (holder.getView(R.id.tv_room_name) as TextView).setTextColor(ContextCompat.getColor(context, R.color.black_999))
        }

        holder.setVisible(R.id.iv_room_name, item.isSelect)

    }

    override fun convertHeader(helper: BaseViewHolder, item: FloorRoomSection) {
        // Headers are bound only when obj is a String holding the floor name; any other obj leaves
        // the row as it was.
        if (item.obj is String) {
            helper.setText(R.id.tv_floor_name, item.obj as String)
            if (item.isEnable) {
                (helper.getView(R.id.iv_floor_name) as ImageView).imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
            } else {
                (helper.getView(R.id.iv_floor_name) as ImageView).imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black_999))
            }
            helper.setVisible(R.id.iv_floor_name, item.isSelect)
        }
    }

}
