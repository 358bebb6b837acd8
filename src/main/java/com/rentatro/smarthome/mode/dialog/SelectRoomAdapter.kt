/*
 * Binds room names into select-list rows. The room matching currentItem is coloured with the
 * accent colour and every other room with dark grey.
 */
package com.rentatro.smarthome.mode.dialog

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.InputRoomCategory

class SelectRoomAdapter(val roomList: MutableList<InputRoomCategory>) : BaseQuickAdapter<InputRoomCategory, BaseViewHolder>(R.layout.item_select_input_device, roomList) {

    var currentItem: Int? = null

    override fun convert(holder: BaseViewHolder, item: InputRoomCategory) {
        holder.setText(R.id.tvDeviceName, item.roomName)
        // With a null currentItem no colour is set, so rows keep the layout's colour. With -1
        // every row is grey, because no row has that position.
        currentItem?.let {
            if (it == holder.adapterPosition) {
                // 这种状态为选中状态
                holder.setTextColor(R.id.tvDeviceName, ContextCompat.getColor(context, R.color.colorAccent))
            } else {
                // 否则为未选中状态
                holder.setTextColor(R.id.tvDeviceName, ContextCompat.getColor(context, R.color.black_333333))
            }
        }
    }

}
