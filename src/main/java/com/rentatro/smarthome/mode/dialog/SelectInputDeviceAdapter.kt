/*
 * Lists input devices, naming each row by looking up its deviceId in
 * MyApplication.deviceManager.deviceMap. It colours the row at currentItem with colorAccent and
 * every other row with black_333333. The caller sets currentItem and refreshes the list.
 */
package com.rentatro.smarthome.mode.dialog

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.InputDeviceWithCheckedStatus
import com.rentatro.smarthome.beans.template.Device

class SelectInputDeviceAdapter(val deviceList: MutableList<InputDeviceWithCheckedStatus>)
    : BaseQuickAdapter<InputDeviceWithCheckedStatus, BaseViewHolder>(
    R.layout.item_select_input_device, deviceList) {
    var currentItem: Int? = null
    override fun convert(holder: BaseViewHolder, item: InputDeviceWithCheckedStatus) {
        // An id that is absent from the map gives a null name; the cast also accepts a null map
        // entry.
        val deviceName = (MyApplication.deviceManager.deviceMap[item.device.deviceId] as Device?)?.name
        holder.setText(R.id.tv_device_name, deviceName)
        // While currentItem is null, colours are left unchanged, so recycled rows keep their last
        // colour; -1 highlights nothing.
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
