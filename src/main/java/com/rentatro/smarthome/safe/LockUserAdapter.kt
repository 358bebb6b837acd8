/*
 * Binds each lock user into a row of the caller-given layout, labelling its nickname and ID, and
 * registers the delete and edit views as child-click targets for the owner.
 */
package com.rentatro.smarthome.safe

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.safe.LockUser

class LockUserAdapter(val layout : Int) : BaseQuickAdapter<LockUser,BaseViewHolder>(layout){
    init {
        addChildClickViewIds(R.id.tv_delete,R.id.tv_edit)
    }
    override fun convert(holder: BaseViewHolder, item: LockUser) {
        holder.setText(R.id.tv_name,"用户昵称："+item.username)
        holder.setText(R.id.tv_id,"ID:"+item.userId)
    }
}
