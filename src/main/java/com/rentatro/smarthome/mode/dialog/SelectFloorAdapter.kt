/*
 * Lists floors by floorName and colours the row at currentItem with colorAccent and every other
 * row with black_333333. SelectFloorDialog sets currentItem and refreshes the list.
 */
package com.rentatro.smarthome.mode.dialog

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.InputDeviceCategory

class SelectFloorAdapter(val floorList: MutableList<InputDeviceCategory>) : BaseQuickAdapter<InputDeviceCategory, BaseViewHolder>(
    R.layout.item_select_input_device, floorList) {
    var currentItem: Int? = null
    override fun convert(holder: BaseViewHolder, item: InputDeviceCategory) {
        holder.setText(R.id.tv_device_name, item.floorName)
        // While currentItem is null, no colour is set, so a recycled row keeps whatever colour it
        // had. A value of -1 matches no position, so every row gets black_333333.
        currentItem?.let {
            if (it == holder.adapterPosition) {
                holder.setTextColor(
                    R.id.tv_device_name,
                    ContextCompat.getColor(context, R.color.colorAccent))
            } else {
                holder.setTextColor(
                    R.id.tv_device_name,
                    ContextCompat.getColor(context, R.color.black_333333))
            }
        }

    }
}
