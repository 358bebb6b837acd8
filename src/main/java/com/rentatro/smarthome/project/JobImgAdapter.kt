/*
 * Binds each job image thumbnail, loading its url with Glide and showing bg_image while it loads
 * or if loading fails.
 */
package com.rentatro.smarthome.project

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.project.JobImg

class JobImgAdapter:BaseQuickAdapter<JobImg,BaseViewHolder>(R.layout.item_project_job_img) {
    override fun convert(holder: BaseViewHolder, item: JobImg) {
        Glide.with(context).load(item.url).placeholder(R.drawable.bg_image).error(R.drawable.bg_image).into(holder.getView<ImageView>(R.id.project_job_img))
        // The else branch hides the moreNum overlay again because a recycled holder can still have
        // it visible from an earlier item.
        if (item.isShowMore){
            holder.setVisible(R.id.tv_more_num,true)
            holder.setText(R.id.tv_more_num,item.moreNum)
        }else{
            holder.setVisible(R.id.tv_more_num,false)
        }
    }
}
