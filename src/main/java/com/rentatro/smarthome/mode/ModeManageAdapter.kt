/*
 * Binds each Mode to a row of item_mode_manage: a mode icon, the mode name, and either share or
 * owner controls, depending on who owns the mode and the run type the adapter was built for. The
 * icon comes from a local drawable or a server PNG loaded through Glide. The owner check is made
 * twice: first against the hosting ModeManageActivity's mUserId, then against the userId passed to
 * the constructor. The second block runs last, so its share and delete visibility is what remains.
 * Taps on the three buttons go to the item-child click listener, which the fragment handles.
 */
package com.rentatro.smarthome.mode

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.network.RetrofitFactory

import de.hdodenhof.circleimageview.CircleImageView

/**
 * DraggableModule lets the fragment switch on drag reordering of modeList through draggableModule.
 */
class ModeManageAdapter(val runType: String?, val userId: String, val modeList: MutableList<Mode>) : BaseQuickAdapter<Mode, BaseViewHolder>(R.layout.item_mode_manage, modeList), DraggableModule {

    init {
        // Only these registered ids reach setOnItemChildClickListener; a new clickable view in the
        // row has to be added here as well.
        addChildClickViewIds(R.id.ib_share, R.id.ib_delete, R.id.ib_top)
    }

    override fun convert(holder: BaseViewHolder, item: Mode) {
        // The "scene_default" key is drawn from a local drawable with no network request.
        if(item.iconUrl == "scene_default"){
            holder.setImageResource(R.id.iv_icon, R.drawable.icon_mode_default)
        }else{
            // For example, iconUrl "abc" gives "<baseUrl>/assets/app/scene/abc.png".
            val modePicUrl = ("${RetrofitFactory.baseUrl}/assets/app/scene/${item.iconUrl}.png")
            Glide.with(context)
                    .load(modePicUrl)
                    .signature(ObjectKey(modePicUrl + MyApplication.modeManager.findModeIconUpdateAt(item.iconUrl)))
                    .placeholder(R.drawable.icon_mode_default)
                    .error(R.drawable.icon_mode_default)
                    .into(holder.getView<ImageView>(R.id.iv_icon))
        }
        holder.setText(R.id.tv_name, item.name)
        // The context must be a ModeManageActivity; any other host throws ClassCastException here.
        if(item.userId == (context as ModeManageActivity).mUserId){
            holder.getView<ImageButton>(R.id.ib_share).visibility = View.VISIBLE
            holder.getView<CircleImageView>(R.id.iv_user_icon).visibility = View.GONE
            // A null shared value shows the private image.
            if (item.shared == true){
                holder.setImageResource(R.id.ib_share, R.drawable.img_mode_manage_public)
            }else{
                holder.setImageResource(R.id.ib_share, R.drawable.img_mode_manage_private)
            }
        }else{
            holder.getView<ImageButton>(R.id.ib_share).visibility = View.GONE
            holder.getView<CircleImageView>(R.id.iv_user_icon).visibility = View.VISIBLE
            // A null userId is passed on as an empty string.
            Glide.with(MyApplication.application)
                .load(MyApplication.homeManager.getUserIcon(item.userId ?: ""))
                .placeholder(R.drawable.default_user)
                .error(R.drawable.default_user)
                .into(holder.getView<CircleImageView>(R.id.iv_user_icon))
            // The avatar is disabled, so it is only an indicator and not a control.
            holder.getView<CircleImageView>(R.id.iv_user_icon).isEnabled = false
        }
        // In manual mode the owner gets share and delete; in any other run type share is hidden
        // and only the owner sees delete.
        if (runType == "manual") {
            if (item.userId == userId) {
                holder.setVisible(R.id.ib_share, true)
                holder.setEnabled(R.id.ib_share, true)
                holder.setVisible(R.id.ib_delete, true)
                holder.setEnabled(R.id.ib_delete, true)
            } else {
                holder.setVisible(R.id.ib_share, false)
                holder.setVisible(R.id.ib_delete, false)
            }
        } else {
            holder.setVisible(R.id.ib_share, false)
            if (item.userId == userId) {
                holder.setVisible(R.id.ib_delete, true)
                holder.setEnabled(R.id.ib_delete, true)
            } else {
                holder.setVisible(R.id.ib_delete, false)
            }
        }
    }
}
