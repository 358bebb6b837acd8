/*
 * Binds infrared statuses into the same row layout as the frequency list, showing the key text
 * directly and the check icon only when check is true.
 */
package com.rentatro.smarthome.mode

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.InfraredStatus

class InfraredSettingAdapter: BaseQuickAdapter<InfraredStatus, BaseViewHolder>(R.layout.item_mode_frequency) {
   override fun convert(holder: BaseViewHolder, item: InfraredStatus) {
      holder.setText(R.id.tv_name, item.key)
      holder.setVisible(R.id.iv_check, item.check ?: false)
   }
}
