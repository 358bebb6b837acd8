/*
 * Renders a job node in the project detail list: name, optional remark, image thumbnails, executor
 * avatar and name, time, like icon and comment count. Taps on the like and comment buttons reach
 * onChildClick. A like is toggled in place and sent through the ProjectDetailActivity's view
 * model, while a comment opens JobCommentActivity with the node. Both the like handler and
 * previewImg cast the context to ProjectDetailActivity.
 */
package com.rentatro.smarthome.project

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.project.JobLikeInfo
import com.rentatro.smarthome.beans.project.JobNode
import com.rentatro.smarthome.util.GlideEngine

class JobProvider : BaseNodeProvider() {

    /**
     * Registering these ids is what routes taps on them to onChildClick; taps on other views in
     * the item do not trigger it.
     */
    init {
        addChildClickViewIds(R.id.like_btn,R.id.comment_btn)
    }
    override val layoutId: Int
        get() = R.layout.item_project_job

    /**
     * The node adapter hands nodes of item type 1 to this provider, and convert casts every such
     * item to JobNode.
     */
    override val itemViewType: Int
        get() = 1

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        val jobNode = item as JobNode
        val job = jobNode.job
        //工作名称
        helper.setText(R.id.tv_job_name,job.jobName)
        //工作描述
        helper.setText(R.id.tv_job_remark,job.remark)
        // A null remark is still passed to setText first, then the view is set to GONE so it takes
        // no space.
        if (job.remark!=null){
            helper.getView<TextView>(R.id.tv_job_remark).visibility = View.VISIBLE
        }else{
            helper.getView<TextView>(R.id.tv_job_remark).visibility = View.GONE
        }
        //图片列表
        val projectJobImgsView = helper.getView<RecyclerView>(R.id.project_job_imgs)
        // A new image adapter is built on every bind, so the click listener captures the current
        // node rather than one left over from a recycled holder.
        val jobImgAdapter = JobImgAdapter()
        jobImgAdapter.setOnItemClickListener(object :OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
              // position indexes imgsForUI, the list on screen, but it is used to open imgs, so
              // the preview relies on both lists starting with the same images.
              previewImg(jobNode.imgs,position)
            }
        })
        projectJobImgsView.adapter = jobImgAdapter
        jobImgAdapter.setList(jobNode.imgsForUI)
        //执行人头像
        val homeManager = MyApplication.homeManager

        // The icon base falls back when homeData or ssjIconUrl is null; getProjectImageUrl decides
        // how base, path and avatar are joined.
        val projectImageUrl =
            homeManager.getProjectImageUrl(homeManager.homeData?.ssjIconUrl?:"", "/image/app/small?fileUploadPath=", job.avatar)
        Glide.with(MyApplication.application).load(projectImageUrl).placeholder(R.drawable.default_user).error(R.drawable.default_user).into(helper.getView<ImageView>(R.id.iv_job_user_icon))
        //执行人姓名
        helper.setText(R.id.tv_job_exec_name,context.getString(R.string.exec_name_post,job.exeStaffName,job.exeStaffPostName))
        //执行工作时间
        helper.setText(R.id.tv_job_time,job.operTimeDateTime)
        //点赞
        if (job.isLike){
            helper.setImageResource(R.id.like_icon,R.drawable.project_job_like)
        }else{
            helper.setImageResource(R.id.like_icon,R.drawable.project_job_unlike)
        }
        //评论数量
        val commentList = job.commentList
        // Elvis binds tighter than the comparison, so a null list counts as 0: a null or empty
        // list hides the badge, while a list of 3 shows "3".
        if (commentList?.size?:0>0){
            helper.setText(R.id.comment_count,commentList?.size.toString())
            helper.setVisible(R.id.comment_count,true)
        }else{
            helper.setVisible(R.id.comment_count,false)
        }
    }

    override fun onChildClick(
        helper: BaseViewHolder,
        view: View,
        data: BaseNode,
        position: Int
    ) {
        val jobNode = data as JobNode
        val job = jobNode.job
        when(view.id){
            //点赞
            R.id.like_btn ->{
                // The like state is flipped and redrawn before the request is sent, and the
                // request carries the new value. On error a message is shown, and isLike is
                // flipped back and redrawn.
                job.isLike = !job.isLike
                getAdapter()?.notifyItemChanged(position)
                // The like request goes to the job comment path under ssjUrl and carries the job
                // id, its operTime and the new isLike value.
                val ssjApiUrl = MyApplication.homeManager.homeData?.ssjUrl+"/project/job/comment"
                (context as ProjectDetailActivity).projectDetailViewModel.jobLike(ssjApiUrl,JobLikeInfo(job.projectJobId,job.operTime,job.isLike),{
                    (context as BaseActivity).showNetworkActionError(it)
                    job.isLike = !job.isLike
                    getAdapter()?.notifyItemChanged(position)
                })
            }
            //评论
            R.id.comment_btn->{
                val intent = Intent(context, JobCommentActivity::class.java)
                intent.putExtra("position",position)
                // The node is sent as a Parcelable together with its adapter position, which
                // arrives in the comment screen as the position extra.
                intent.putExtra("job",jobNode as Parcelable)
                context.startActivity(intent)
            }
        }
    }
    /**
     * Opens the external preview at the tapped index in portrait, with download turned off, using
     * the activity's picture style and a Glide engine for loading.
     */
    private fun previewImg(imgs:List<LocalMedia>,position:Int){
        val activity = context as ProjectDetailActivity
        PictureSelector.create(context as BaseActivity).setPictureStyle(activity.mPictureParameterStyle)
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .isNotPreviewDownload(true)
            .loadImageEngine(GlideEngine.createGlideEngine())
            .openExternalPreview(position, imgs)

    }
}
