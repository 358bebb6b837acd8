/*
 * Binds each Mode to an item_scene_manage row, showing its name and a public or private share
 * icon. The share, delete and top buttons are registered as child click targets, and
 * DraggableModule lets rows be reordered by dragging.
 */
package com.rentatro.smarthome.scene

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.scene.Mode

class SceneManageAdapter(val userId: String,
                         val modeList: MutableList<Mode>): BaseQuickAdapter<Mode,BaseViewHolder>(
                            R.layout.item_scene_manage,modeList), DraggableModule {

    init {
        // Share and delete are hidden on other users' rows, so only the owner can tap them.
        addChildClickViewIds(R.id.ib_share, R.id.ib_delete, R.id.ib_top) //置顶点击事件
    }

    override fun convert(helper: BaseViewHolder, item: Mode) {
        helper.setText(R.id.tv_name,item?.name)
        // A null shared flag falls through to the private icon.
        if(item?.shared == true)
            helper.setImageResource(R.id.ib_share, R.drawable.scene_list_public)
        else
            helper.setImageResource(R.id.ib_share, R.drawable.scene_list_private)

        // Both branches set visibility explicitly, because a recycled row would otherwise keep the
        // previous item's button state.
        if(item?.userId == userId){
            helper.setVisible(R.id.ib_share,true)
            helper.setVisible(R.id.ib_delete,true)
        }else{
            helper.setVisible(R.id.ib_share,false)
            helper.setVisible(R.id.ib_delete,false)
        }
    }

}
