/*
 * Binds each Frequency to an item_frequency row, with the text taken from the item's string
 * resource id and the check icon shown or hidden by its check flag.
 */
package com.rentatro.smarthome.scene

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.Frequency

/**
 * 频率设置的适配器
 */
class FrequencyAdapter : BaseQuickAdapter<Frequency, BaseViewHolder>(R.layout.item_frequency) {

    override fun convert(helper: BaseViewHolder, item: Frequency) {
        //名称显示
        item?.let {
            // title is a string resource id resolved via getString.
            helper.setText(R.id.tv_frequency, context.getString(item.title))
        }
        //是否选中显示
        item?.let { helper.setVisible(R.id.iv_check, item.check) }
    }
}
