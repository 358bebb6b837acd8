package com.rentatro.smarthome.scene

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.scene.Mode

class SceneManageAdapter(val userId: String,
                         val modeList: List<Mode>): BaseItemDraggableAdapter<Mode,BaseViewHolder>(
                            R.layout.item_scene_manage,modeList) {
    /**
     * A null item shows no name and the private icon, and its buttons stay hidden.
     */
    override fun convert(helper: BaseViewHolder, item: Mode?) {
        helper.setText(R.id.tv_name,item?.name)
        if(item?.shared == true)
            helper.setImageResource(R.id.ib_share, R.drawable.scene_list_public)
        else
            helper.setImageResource(R.id.ib_share, R.drawable.scene_list_private)

        // Both branches set visibility because recycled rows keep the previous state. Only the
        // owner's rows get share and delete clicks.
        if(item?.userId == userId){
            helper.setVisible(R.id.ib_share,true).addOnClickListener(R.id.ib_share)
            helper.setVisible(R.id.ib_delete,true).addOnClickListener(R.id.ib_delete)
        }else{
            helper.setVisible(R.id.ib_share,false)
            helper.setVisible(R.id.ib_delete,false)
        }
        // Every row can be pinned to the top.
        helper.addOnClickListener(R.id.ib_top) //置顶点击事件
    }

}
