/*
 * Binds each LockRecord to an item_open_lock row, setting the unlock type label, the opener line
 * and the local creation time.
 */
package com.rentatro.smarthome.safe

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.safe.LockRecord
import com.rentatro.smarthome.util.TimeUtil

class OpenLockRecordAdapter :
    BaseQuickAdapter<LockRecord, BaseViewHolder>(layoutResId = R.layout.item_open_lock) {

    override fun convert(holder: BaseViewHolder, item: LockRecord) {
        var type = ""
        // Only the fingerprint type shows the user line; every other type value is labelled as a
        // password unlock. Both branches set visibility because rows are recycled.
        if (item.type == UserManageActivity.OpenType.FingerPrint.value) {
            holder.setVisible(R.id.tv_user, true)
            type = " 指纹开锁"
        } else {
            holder.setVisible(R.id.tv_user, false)
            type = "密码开锁"
        }
        holder.setText(R.id.tv_type, type)
        // Set even when hidden: a non-null, non-empty username is shown, otherwise the userId.
        holder.setText(
            R.id.tv_user,
            if (item.username != null && item.username != "") "开锁用户：" + item.username else "开锁用户ID：" + item.userId
        )
        // A null createdAt is passed as an empty string.
        holder.setText(
            R.id.tv_time,
            TimeUtil.getLocalDateTime(item.createdAt ?: "")
        )
    }

}
