/*
 * Binds each operation record to a row of item_operation_record, filling in the action, a
 * formatted creation time, who performed it and the result, while LoadMoreModule lets the list
 * append further pages.
 */
package com.rentatro.smarthome.operate

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.operate.Operation
import com.rentatro.smarthome.util.TimeUtil

class OperateRecordAdapter : BaseQuickAdapter<Operation, BaseViewHolder>(R.layout.item_operation_record), LoadMoreModule {

    override fun convert(helper: BaseViewHolder, item: Operation) {
        helper.setText(
            R.id.operate_group_item_action,
            item?.operation
        ).setText(
            R.id.operate_group_item_create,
            TimeUtil.timeStamp2Date(item?.timestamp ?: System.currentTimeMillis())
        ).setText(
            R.id.operate_group_item_role,
            // Prefer the home member with the same id, fall back to the user attached to the record
            (MyApplication.homeManager.getMemberList()?.firstOrNull {
                // The member list is searched again on every bind, and if neither source yields a
                // user, the role text is set to null.
                it._id == item?.userId
            } ?: item?.user)?.displayName
        ).setText(
            R.id.operate_group_item_reason,
            item?.result
        )
    }
}
