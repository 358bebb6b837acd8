/*
 * Binds each User to an item_my_family row, showing the avatar, display name and an identity
 * label. The activity supplies the rows through setList and may add a footer. convert runs for
 * each bound row, and both avatar branches set the image view, so a recycled holder never keeps
 * the previous user's picture.
 */
package com.rentatro.smarthome.me

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.home.User

class MyFamilyAdapter : BaseQuickAdapter<User, BaseViewHolder>(R.layout.item_my_family) {

    override fun convert(holder: BaseViewHolder, item: User) {
        // With no avatar URL, any pending load is cleared and the default avatar is shown.
        val imageUrl = item.profile?.avatarUrl
        if (imageUrl != null) {
            // The same default image is the placeholder and the error image, so a slow or failed
            // load still shows an avatar.
            Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.default_user)
                .error(R.drawable.default_user)
                .into(holder.getView<ImageView>(R.id.iv_icon))
        } else {
            val imageView = holder.getView<ImageView>(R.id.iv_icon)
            // A recycled view may still have a request in flight, and clearing it stops that
            // request from replacing the default image later.
            Glide.with(context).clear(imageView)
            imageView.setImageResource(R.drawable.default_user)
        }
        holder.setText(R.id.tv_name, item.displayName)
        // The label is house_head when homeManager.checkOwner accepts the user's _id, and member
        // otherwise.
        if (MyApplication.homeManager.checkOwner(item._id)) {
            holder.setText(R.id.tv_identity, context.getString(R.string.house_head))
        } else {
            holder.setText(R.id.tv_identity, context.getString(R.string.member))
        }
    }
}
