/*
 * Binds comment entries to chat-style rows and registers a sender layout and a receiver layout
 * under the two type constants. convert fills only the sender layout: it loads the current user's
 * avatar through Glide and sets the comment text and its time.
 */
package com.rentatro.smarthome.project

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.project.CommentEntity

class JobCommentAdapter :
    BaseMultiItemQuickAdapter<CommentEntity, BaseViewHolder>() {

    init {
        addItemType(COMMENT_SEND, R.layout.item_job_comment_sender)
        addItemType(COMMENT_RECEIVE, R.layout.item_job_comment_receiver)
    }

    companion object {
        const val COMMENT_SEND = 0
        const val COMMENT_RECEIVE = 1
    }

    override fun convert(holder: BaseViewHolder, item: CommentEntity) {
        val data = item.comment
        when (holder.itemViewType) {
            COMMENT_SEND -> {
                val userInfo =
                    MyApplication.homeManager.getUserInfo((context as BaseActivity).mUserId)
                // A null user or avatar URL leaves default_user showing, because it is both the
                // placeholder and the error image.
                Glide.with(context as BaseActivity)
                    .load(userInfo?.profile?.avatarUrl)
                    .placeholder(R.drawable.default_user)
                    .error(
                        R.drawable.default_user
                    ).into(holder.getView<ImageView>(R.id.comment_sender_icon))
                holder.setText(R.id.comment_sender_content, data.comment)
                holder.setText(R.id.comment_sender_time, data.operTimeDateTime)
            }
        }
    }
}
