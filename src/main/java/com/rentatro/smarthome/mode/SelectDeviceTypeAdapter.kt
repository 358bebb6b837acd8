/*
 * Binds each device type row to its name and a check icon that is visible only while the item is
 * checked.
 */
package com.rentatro.smarthome.mode

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.DeviceTypeWithCheckedStatus

// 场景模式—选择器件类型列表 数据适配器
class SelectDeviceTypeAdapter :
    BaseQuickAdapter<DeviceTypeWithCheckedStatus, BaseViewHolder>(R.layout.item_select_device_type) {

    override fun convert(holder: BaseViewHolder, item: DeviceTypeWithCheckedStatus) {
        holder.run {
            // item.name is used as a string resource id, not as display text.
            setText(R.id.tv_device_type, context.getString(item.name))
            setVisible(R.id.iv_device_type, item.checked)
        }
    }
}
