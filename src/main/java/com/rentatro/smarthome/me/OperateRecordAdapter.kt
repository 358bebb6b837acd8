/*
 * Binds each Operation to a row of item_operation_record and provides the load-more module used by
 * the record screen.
 */
package com.rentatro.smarthome.me

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.operate.Operation
import com.rentatro.smarthome.util.TimeUtil

class OperateRecordAdapter : BaseQuickAdapter<Operation, BaseViewHolder>(
    R.layout.item_operation_record
), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: Operation) {
        holder.setText(R.id.operate_group_item_action,item.operation)
        holder.setText(R.id.operate_group_item_create,TimeUtil.getLocalDateTime(item.createdAt?:""))
        val memberList = MyApplication.homeManager.getMemberList()
        // The name comes from the home's current member list, matched by _id against the record's
        // userId, or else from the user carried on the record. If neither exists, the role text is
        // not set.
        val member = memberList?.firstOrNull { it._id == item.userId }?:item.user
        member?.let {
            holder.setText(R.id.operate_group_item_role,it.displayName)
        }
        holder.setText(R.id.operate_group_item_reason,item.result)
    }
}
