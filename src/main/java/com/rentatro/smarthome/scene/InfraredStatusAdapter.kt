/*
 * Shows each InfraredStatus key in a draggable list. Checked entries are drawn larger and dark,
 * and unchecked ones smaller and gray. The MutableList passed in is handed to BaseQuickAdapter as
 * its data.
 */
package com.rentatro.smarthome.scene

import android.util.TypedValue
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.InfraredStatus

/**
 * 红外状态显示适配器
 */
class InfraredStatusAdapter(val statusList: MutableList<InfraredStatus>) :
    BaseQuickAdapter<InfraredStatus, BaseViewHolder>(R.layout.item_infrared_status, statusList), DraggableModule {

    override fun convert(helper: BaseViewHolder, item: InfraredStatus) {
        helper.setText(R.id.tv_status, item?.key)
        val itemView = helper.getView<TextView>(R.id.tv_status)
        // Both branches set the size and the color, so a recycled TextView never keeps the other
        // style. For example, check=true gives 15sp black_444, while false or null gives 14sp
        // gray.
        if (item?.check == true) {
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            itemView.setTextColor(ContextCompat.getColor(context, R.color.black_444))
        } else {
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            itemView.setTextColor(ContextCompat.getColor(context, R.color.gray_C0C0C0))
        }
    }
}
