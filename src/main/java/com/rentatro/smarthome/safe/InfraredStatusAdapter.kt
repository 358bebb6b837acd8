/*
 * Shows each guard-status option as a checkable text item. The item whose value equals the stored
 * guard status is checked, and taps on the text are reported as child clicks for the owning view.
 */
package com.rentatro.smarthome.safe

import android.widget.CheckedTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Translate

class InfraredStatusAdapter : BaseQuickAdapter<Translate, BaseViewHolder>(R.layout.item_safe_infrared_status){

    init {
        addChildClickViewIds(R.id.tv_status)
    }
    private var guardStatus : Int? = 0

    override fun convert(holder: BaseViewHolder, item: Translate) {
        holder.setText(R.id.tv_status,item.zh_CN)

        holder.getView<CheckedTextView>(R.id.tv_status).isChecked = (guardStatus == item.value)
    }
    /**
     * Does not redraw items itself; InfraredView calls it before setList so the new list binds
     * with the current status.
     */
    fun setGuardStatus(guardStatus: Int?){
        this.guardStatus = guardStatus
    }

}
