/*
 * Binds each room to a row whose label is the R.string.room format filled with the room's title.
 * The label is dark (black_333333) when the room has input device categories and grey (black_999)
 * when that list is empty.
 */
package com.rentatro.smarthome.mode

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.InputRoomState

class InputRoomSateAdapter : BaseQuickAdapter<InputRoomState,BaseViewHolder>(R.layout.item_input_room_state){
   override fun convert(holder: BaseViewHolder, item: InputRoomState) {
      holder.setText(R.id.tv_name, context.getString(R.string.room,context.getString(item.title)))
      if (item.inputDeviceCategoryList.size>0){
         holder.setTextColor(R.id.tv_name,ContextCompat.getColor(context, R.color.black_333333))
      }else{
         holder.setTextColor(R.id.tv_name,ContextCompat.getColor(context, R.color.black_999))
      }
   }
}
