/*
 * Binds each repeat option to a list row, showing its title string resource and showing the check
 * icon only when check is true, with null counted as false.
 */
package com.rentatro.smarthome.mode

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.ModeRepeatUI

class FrequencyAdapter: BaseQuickAdapter<ModeRepeatUI, BaseViewHolder>(R.layout.item_mode_frequency) {
   override fun convert(holder: BaseViewHolder, item: ModeRepeatUI) {
      holder.setText(R.id.tv_name, context.getString(item.title))
      holder.setVisible(R.id.iv_check, item.check ?: false)
   }
}
