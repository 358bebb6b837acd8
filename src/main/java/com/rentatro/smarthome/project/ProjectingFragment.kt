/*
 * Shows the current project phase and its first job: the phase number and name, the job remark,
 * the first photo, the submitter's avatar and name, the like state and the comment count. setViews
 * reads MyApplication.homeManager's home data and stores the chosen phase and job in mPhaseInfo
 * and mJobInfo, which the click handlers and the update handler read later. Tapping like flips the
 * flag at once and sends it through projectViewModel. Other taps open the comment screen or the
 * project details. An EventBus subscriber refreshes the comment count from projectManager when a
 * "project_info_update" message arrives.
 */
package com.rentatro.smarthome.project

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.style.PictureParameterStyle
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.home.ProjectJob
import com.rentatro.smarthome.beans.home.ProjectPhase
import com.rentatro.smarthome.beans.project.JobLikeInfo
import com.rentatro.smarthome.beans.project.JobNode
import com.rentatro.smarthome.beans.project.PhaseNode
import com.rentatro.smarthome.util.GlideEngine
import de.hdodenhof.circleimageview.CircleImageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProjectingFragment : Fragment() {
    /**
     * Phase whose phaseCode equals the home data's curPhaseCode. It stays null when no phase
     * matches, and then mJobInfo stays null too.
     */
    private var mPhaseInfo: ProjectPhase? = null

    /**
     * First entry of the phase's resourceGroupList. onMqttReport replaces it with the matching job
     * object from projectManager.
     */
    private var mJobInfo: ProjectJob? = null

    /**
     * Colours for the image preview, filled by initPictureParameterStyle before any preview can be
     * opened.
     */
    var mPictureParameterStyle = PictureParameterStyle()


    companion object {

        // Takes no arguments, so no state reaches the fragment through a bundle.
        @JvmStatic
        fun newInstance() =
            ProjectingFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,  container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_projecting, container, false)
    }

    /**
     * The style is set up first, and it only needs the context. initViews and setViews call
     * requireView, which works here because onCreateView returned the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initPictureParameterStyle()
        initViews();
        setViews()
    }


    /**
     * The subscription lasts from attach to destroy, which is longer than the view lives, so
     * onMqttReport checks for a null view.
     */
    override fun onAttach(context: Context) {
        EventBus.getDefault().register(this)
        super.onAttach(context)

    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initViews(){
        requireView().findViewById<LinearLayout>(R.id.job_like).setOnClickListener{
            jobLike()
        }



        requireView().findViewById<LinearLayout>(R.id.job_comment).setOnClickListener{
            val it = Intent(requireContext(), JobCommentActivity::class.java)
            // The job node is looked up by phase code and the current job; both are null when
            // setViews found no phase.
            it.putExtra("job",MyApplication.projectManager.getProjectJobNode(mPhaseInfo?.phaseCode,mJobInfo))
            startActivity(it)
        }

        requireView().findViewById<Button>(R.id.btProjectDetail).setOnClickListener {
            startActivity(Intent(requireContext(), ProjectDetailActivity::class.java))
        }
    }




    private fun setViews() {
        val curPhaseCode = MyApplication.homeManager.homeData?.project?.curPhaseCode
        // firstOrNull takes the first phase with a matching code. When none matches, nothing below
        // runs and the views keep their layout defaults.
        mPhaseInfo = MyApplication.homeManager.homeData?.project?.projectPhaseList?.firstOrNull { phase -> // 当前项目任务
            phase.phaseCode == curPhaseCode
        }
        if(mPhaseInfo != null){
            // Going through toInt shows the code as a plain integer. A null phaseCode makes the
            // text the string "null".
            requireView().findViewById<TextView>(R.id.tvPhaseCode).text = mPhaseInfo?.phaseCode?.toInt().toString()
            requireView().findViewById<TextView>(R.id.tvPhaseNname).text = getString(R.string.phase_name_status,mPhaseInfo?.phaseName,mPhaseInfo?.projectPhaseStatusTextValue)

            // Only the first job of the phase is shown; a missing or empty list leaves the job
            // views unfilled.
            if(mPhaseInfo?.resourceGroupList?.size?:0 > 0){
                mJobInfo = mPhaseInfo?.resourceGroupList?.get(0)
                if(mJobInfo!=null){

                    requireView().findViewById<TextView>(R.id.tvJobName).text = mJobInfo?.jobName
                    val strReMark = mJobInfo?.remark
                    val tvJobReMark = requireView().findViewById<TextView>(R.id.tvJobReMark)
                   // The remark row is hidden when the remark is null or empty, so no blank line
                   // takes up space.
                   if(strReMark.isNullOrEmpty()){
                       tvJobReMark.visibility = View.GONE
                   }else{
                       tvJobReMark.text = mJobInfo?.remark
                       tvJobReMark.visibility = View.VISIBLE
                   }

                    // Only the first URL is drawn. Tapping it previews the whole list, starting at
                    // index 0.
                    if(mJobInfo?.urlList?.size ?:0 > 0){

                        // The base is ssjIconUrl, or an empty string when the home data has none.
                        val pictureUrl =  MyApplication.homeManager.getProjectImageUrl(
                                MyApplication.homeManager.homeData?.ssjIconUrl ?:"",
                                "/image?fileUploadPath=",
                                mJobInfo?.urlList?.get(0))

                        Glide.with(MyApplication.application)
                            .load(pictureUrl)
                            .placeholder(R.drawable.bg_image)
                            .error(R.drawable.bg_image)
                            .into(requireView().findViewById<ImageView>(R.id.ivJobFirstImg))

                        val localMedias = MyApplication.homeManager.getProjectLocalMedia(mJobInfo?.urlList)
                         requireView().findViewById<ImageView>(R.id.ivJobFirstImg).setOnClickListener {
                             previewImg(localMedias,0)
                         }
                    }

                    // The avatar is always requested through the small-image path. If loading
                    // fails, the default_user drawable is shown.
                    val pictureUrl =  MyApplication.homeManager.getProjectImageUrl(
                        MyApplication.homeManager.homeData?.ssjIconUrl ?:"",
                        "/image/app/small?fileUploadPath=",
                        mJobInfo?.avatar)

                    Glide.with(MyApplication.application)
                        .load(pictureUrl)
                        .placeholder(R.drawable.default_user)
                        .error(R.drawable.default_user)
                        .into(requireView().findViewById<CircleImageView>(R.id.iv_job_submitter_icon))
                    requireView().findViewById<TextView>(R.id.tv_job_submitter_name).text = getString(R.string.exec_name_post,mJobInfo?.exeStaffName,mJobInfo?.exeStaffPostName)
                    requireView().findViewById<TextView>(R.id.tv_task_submitter_date).text = mJobInfo?.operTimeDateTime

                    if(mJobInfo?.isLike == true){
                        requireView().findViewById<ImageView>(R.id.job_like_status).setImageResource(R.drawable.project_job_like)
                    }else{
                        requireView().findViewById<ImageView>(R.id.job_like_status).setImageResource(R.drawable.project_job_unlike)
                    }

                    // With no comments, the count shows empty text rather than "0".
                    val commentSize = mJobInfo?.commentList?.size?:0
                    if(commentSize > 0){
                        requireView().findViewById<TextView>(R.id.tv_comment_num).text =mJobInfo?.commentList?.size.toString()
                    }else{
                        requireView().findViewById<TextView>(R.id.tv_comment_num).text =""
                    }

                }
            }
        }


    }

    /**
     * 点赞
     */
    private fun jobLike(){
        // Nothing happens until setViews has found a job.
        mJobInfo?.let {

            // The flag and the icon change before the request is sent, so the tap shows at once.
            it.isLike = !it.isLike
            if(it.isLike){
                requireView().findViewById<ImageView>(R.id.job_like_status).setImageResource(R.drawable.project_job_like)
            }else{
                requireView().findViewById<ImageView>(R.id.job_like_status).setImageResource(R.drawable.project_job_unlike)
            }

            val url = "${MyApplication.homeManager.homeData?.ssjUrl}/project/job/comment"
            // Capturing the object lets the callback revert this same job, even if onMqttReport
            // has since put a new object in mJobInfo.
            val job = it
            projectViewModel.jobLike(url, JobLikeInfo(it.projectJobId,it.operTime,it.isLike)){
                // A failed request puts the flag back, so it matches the server again.
                job.isLike = !job.isLike
                // The icon is only redrawn if this job is still on screen. view?. skips the redraw
                // once the view is gone.
                if(job === mJobInfo){
                    view?.findViewById<ImageView>(R.id.job_like_status)?.setImageResource(
                        if(job.isLike) R.drawable.project_job_like else R.drawable.project_job_unlike)
                }
                // The context is only used while the fragment is added. The cast assumes the host
                // is a BaseActivity.
                if(isAdded){
                    (context as BaseActivity).showNetworkActionError(it)
                }
            }
        }

    }

    private fun previewImg(imgs :List<LocalMedia>, position :Int){
        // The preview is built on the host activity, cast to BaseActivity, using the portrait
        // style from mPictureParameterStyle.
        PictureSelector.create(context as BaseActivity)
            .setPictureStyle(mPictureParameterStyle)
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .isNotPreviewDownload(true)//预览图片长按是否可以下载
            .loadImageEngine(GlideEngine.createGlideEngine())
            .openExternalPreview(position, imgs)
    }

    /**
     * Runs on the main thread, so it can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {
       if (view == null) return
       if(messageWrap.message == "project_info_update"){
           // Finds the phase node with the shown phase id, then its child job with the shown
           // projectJobId. The casts assume phaseList holds PhaseNode items whose children are
           // JobNode.
           val projectJobNode = MyApplication.projectManager.phaseList.firstOrNull {
               (it as PhaseNode).projectPhase.id == mPhaseInfo?.id
           }?.childNode?.firstOrNull {
               (it as JobNode).job.projectJobId == mJobInfo?.projectJobId
           }
           if(projectJobNode != null){
               // Only the comment count is refreshed from the new object; the other job views keep
               // the values set by setViews.
               mJobInfo = (projectJobNode as JobNode).job

               val size = mJobInfo?.commentList?.size?:0
               if(size > 0){
                   requireView().findViewById<TextView>(R.id.tv_comment_num).text =mJobInfo?.commentList?.size.toString()
               }else{
                   requireView().findViewById<TextView>(R.id.tv_comment_num).text =""
               }
           }
       }
    }

    /**
     * The status bar, title bar, nav bar and preview bottom all use bg_page. This needs an
     * attached context, because requireContext throws otherwise.
     */
    fun initPictureParameterStyle(){
        mPictureParameterStyle.pictureStatusBarColor = ContextCompat.getColor(requireContext(), R.color.bg_page)
        mPictureParameterStyle.pictureTitleBarBackgroundColor = ContextCompat.getColor(requireContext(), R.color.bg_page)
        mPictureParameterStyle.pictureNavBarColor = ContextCompat.getColor(requireContext(), R.color.bg_page)
        mPictureParameterStyle.picturePreviewBottomBgColor = ContextCompat.getColor(requireContext(), R.color.bg_page)
        mPictureParameterStyle.pictureTitleTextColor = ContextCompat.getColor(requireContext(), R.color.white)
        mPictureParameterStyle.pictureCheckNumBgStyle = R.drawable.picture_num_circle
        mPictureParameterStyle.picturePreviewTextColor = ContextCompat.getColor(requireContext(), R.color.colorAccent)
        mPictureParameterStyle.pictureCompleteTextColor = ContextCompat.getColor(requireContext(), R.color.colorAccent)
    }

}
