/*
 * Inflates a job header layout into this frame and fills it from a JobNode. It shows the
 * submitter's avatar, name and post, the job name, an optional remark, an image grid and the
 * operation time. setView does nothing when the node or its job is null, so any earlier content
 * stays on screen. Tapping an image in the grid opens a full-screen preview of the node's imgs,
 * starting at the tapped index and styled by the hosting activity.
 */
package com.rentatro.smarthome.project

import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.project.JobNode
import com.rentatro.smarthome.util.GlideEngine
import de.hdodenhof.circleimageview.CircleImageView

class JobView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Holds the result of inflate with this as the root, which is this FrameLayout itself, so
     * every findViewById below searches the inflated header.
     */
    private lateinit var mView: View //JobView

    init {
        initView()
    }

    private fun initView() {
        mView = inflate(context, R.layout.header_job_view, this)
    }

    fun setView(jobNode: JobNode?) {
        val job = jobNode?.job
        if (jobNode != null && job != null) {
            // The avatar URL joins the home data's icon base (an empty string when home data or
            // its field is missing), the small-image path and job.avatar.
            val projectImageUrl = MyApplication.homeManager.getProjectImageUrl(
                MyApplication.homeManager.homeData?.ssjIconUrl ?: "",
                "/image/app/small?fileUploadPath=",
                job.avatar
            )
            // Loaded with the application context, so the request follows the application's
            // lifecycle rather than this view's; default_user shows while loading and on failure.
            Glide.with(MyApplication.application).load(projectImageUrl)//头像
                .placeholder(R.drawable.default_user).error(R.drawable.default_user)
                .into(mView.findViewById<CircleImageView>(R.id.iv_job_submitter_icon))
            mView.findViewById<TextView>(R.id.tv_job_submitter_name).text = context.getString(
                R.string.exec_name_post, job.exeStaffName,
                job.exeStaffPostName
            )
            mView.findViewById<TextView>(R.id.tv_job_name).text = job.jobName

            mView.findViewById<TextView>(R.id.tv_task_desc).text = job.remark

            // Only null hides the remark; an empty but non-null remark still leaves the row
            // visible.
            if (job.remark != null) {
                mView.findViewById<TextView>(R.id.tv_task_desc).visibility = View.VISIBLE
            } else {
                mView.findViewById<TextView>(R.id.tv_task_desc).visibility = View.GONE
            }
            // A new adapter is made on every setView call. The grid shows imgsForUI but a click
            // previews jobNode.imgs, so a position in the first list must point at the same
            // picture in the second.
            val adapter = JobImgAdapter()
            adapter.setOnItemClickListener { _, _, position ->
                previewImg(jobNode.imgs, position)
            }
            mView.findViewById<RecyclerView>(R.id.rvTaskImgList).adapter = adapter
            adapter.setList(jobNode.imgsForUI)

            mView.findViewById<TextView>(R.id.comment_receiver_time).text = job.operTimeDateTime
        }
    }

    /**
     * context is cast to both BaseActivity and JobCommentActivity, so this view must sit inside a
     * JobCommentActivity for a preview to open.
     */
    private fun previewImg(imgs: List<LocalMedia>, position: Int) {
        PictureSelector.create(context as BaseActivity)
            .setPictureStyle((context as JobCommentActivity).mPictureParameterStyle) //设置相册Style
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) //设置竖屏显示
            .isNotPreviewDownload(true) // 预览图片长按是否可以下载
            .loadImageEngine(GlideEngine.createGlideEngine()) //图片加载引擎 需要传入当前加载引擎
            .openExternalPreview(position, imgs)
    }

}
