/*
 * Renders WaterProcessProperty items through BaseQuickAdapter, which inflates item_water_process
 * and calls convert once per row. Each row shows a name and a value, plus a description line whose
 * visibility depends on desc.
 */
package com.rentatro.smarthome.device.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.device.WaterProcessProperty

class WaterProcessAdapter() : BaseQuickAdapter<WaterProcessProperty, BaseViewHolder>(R.layout.item_water_process) {

    override fun convert(holder: BaseViewHolder, item: WaterProcessProperty) {
        with(holder) {
            setText(R.id.tv_name, item.name)
            setText(R.id.tv_value, item.value)
            // An empty desc hides the description. Otherwise the description is shown, its text is
            // set, and descColor is applied only when non-null. valueColor is applied on every
            // bind.
            if (item.desc != null && item.desc.isEmpty()) {
                setVisible(R.id.tv_des, false)
            } else {
                setVisible(R.id.tv_des, true)
                setText(R.id.tv_des, item.desc)
                item.descColor?.let { color -> setTextColor(R.id.tv_des, color) }
            }
            setTextColor(R.id.tv_value, item.valueColor)
        }
    }
}
