/*
 * Binds each Frequency row to item_frequency, showing its title string resource and showing the
 * check icon only while the row is checked.
 */
package com.rentatro.smarthome.mode

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.Frequency

class CustomFrequencyAdapter : BaseQuickAdapter<Frequency, BaseViewHolder>(R.layout.item_frequency) {
    override fun convert(holder: BaseViewHolder, item: Frequency) {
        holder.setText(R.id.tv_frequency, context.getString(item.title))
        holder.setVisible(R.id.iv_check, item.check)
    }

}
