/*
 * Shows one project job's comment thread and lets the user post a new comment to it. onCreate
 * reads a JobNode from the intent and then sets up the screen in order: the list adapter with a
 * job header, the message field and send button, and the comment rows built from the node's job.
 * If no project info is loaded yet, it is fetched first and the rows are rebuilt afterwards. A
 * successful send clears the field, takes the matching job from the current project info, redraws
 * the comments and posts a project_info_update event over EventBus with the caller's list
 * position.
 */
package com.rentatro.smarthome.project

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.style.PictureParameterStyle
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.home.ProjectJob
import com.rentatro.smarthome.beans.project.CommentEntity
import com.rentatro.smarthome.beans.project.JobCommentInfo
import com.rentatro.smarthome.beans.project.JobNode
import org.greenrobot.eventbus.EventBus

class JobCommentActivity : BaseActivity() {

    private lateinit var mAdapter: JobCommentAdapter

    var mPictureParameterStyle = PictureParameterStyle()
    lateinit var jobCommentViewModel: JobCommentViewModel
    /**
     * Stays null when the intent has no JOB extra; later uses then fall back to empty strings or
     * an empty comment list.
     */
    private var mJob: ProjectJob? = null
    private var mJobNode: JobNode? = null

    /**
     * Backing list given to the adapter; initData refills it in place on every call.
     */
    private val commentList = mutableListOf<CommentEntity>()

    companion object {
        const val JOB = "job"
        const val COMMENT_OPERTIME = "comment_opertime"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, onCreate stops right after super.onCreate, so no layout,
        // view model or adapter is set up.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_job_comment)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.task_comment_title), true)

        jobCommentViewModel = ViewModelProvider(this).get(JobCommentViewModel::class.java)

        if (intent.hasExtra(JOB)) {
            // The header view and the comment rows both come from this one extra, since mJob is
            // the node's job.
            mJobNode = intent.getParcelableExtra<JobNode>(JOB) as JobNode
            mJob = mJobNode?.job
        }

        // initAdapter must run before initData, because initData calls setList on the lateinit
        // mAdapter and would throw if it were not yet assigned.
        initAdapter()
        initViews()
        initData()
        // getData calls initData again, either at once or after the project info request succeeds.
        getData()
        initPictureParameterStyle()
    }

    private fun getData() {
        if (MyApplication.projectManager.projectInfo == null) {
            showLoading()
            // The URL is the home's ssjUrl followed by /project/info; a missing contract number or
            // project id is sent as an empty string.
            jobCommentViewModel.getProjectInfo(
                "${MyApplication.homeManager.homeData?.ssjUrl}/project/info",
                MyApplication.homeManager.homeData?.project?.contractNo ?: "",
                MyApplication.homeManager.homeData?.project?.id ?: "",
                {
                    dismissLoading()
                    initData()
                }, {
                    dismissLoading()
                    showNetworkActionError(it)
                })
        } else {
            initData()
        }
    }

    fun initData() {
        // Rebuild the list from the job's comments instead of appending to earlier entries
        commentList.clear()
        mJob?.commentList?.forEach {
            // Each comment is wrapped with 0, the same value as JobCommentAdapter.COMMENT_SEND,
            // the one view type that convert fills in.
            commentList.add(CommentEntity(0, it))
        }
        mAdapter.setList(commentList)
        findViewById<RecyclerView>(R.id.rvCommentList).scrollToPosition(commentList.size - 1)
    }

    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.rvCommentList).layoutManager =
            LinearLayoutManager(this)
        val divider =
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_trans_10)!!)
        findViewById<RecyclerView>(R.id.rvCommentList).addItemDecoration(divider)
        mAdapter =
            JobCommentAdapter()
        // The header takes the first adapter position, ahead of the comment rows.
        val view = JobView(this)
        view.setView(mJobNode)
        mAdapter.addHeaderView(view)
        findViewById<RecyclerView>(R.id.rvCommentList).adapter = mAdapter
    }

    private fun initViews() {
        // When the filter reports text over its limit, the listener shows a short toast built from
        // R.string.max_edit_num with the arguments 1000 and 2000.
        findViewById<AppCompatEditText>(R.id.etMsg).filters =
            arrayOf<InputFilter>(TextLengthFilter(
                listener = object :
                    TextLengthListener {
                    override fun onTextLengthOutOfLimit() {
                        Toast.makeText(
                            this@JobCommentActivity,
                            getString(
                                R.string.max_edit_num,
                                1000,
                                2000
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
            )

        findViewById<AppCompatEditText>(R.id.etMsg).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The elvis binds before the comparison, so a null text counts as length 0;
                // whitespace-only text still gets the active background even though sending
                // ignores it.
                if (s?.length ?: 0 > 0) {
                    findViewById<Button>(R.id.btSend).setBackgroundResource(
                        R.drawable.bg_corner_7_4a
                    )
                } else {
                    findViewById<Button>(R.id.btSend).setBackgroundResource(
                        R.drawable.bg_corner_7_99
                    )
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        findViewById<Button>(R.id.btSend).setOnClickListener {
            // Blank or whitespace-only input sends no request.
            if (findViewById<AppCompatEditText>(R.id.etMsg).text.isNullOrBlank()) {
                return@setOnClickListener
            }
            showLoading()
            jobCommentViewModel.jobComment(
                "${MyApplication.homeManager.homeData?.ssjUrl}/project/job/comment",
                MyApplication.homeManager.homeData?.project?.contractNo ?: "",
                MyApplication.homeManager.homeData?.project?.id ?: "",
                JobCommentInfo(
                    mJob?.projectJobId ?: "",
                    mJob?.operTime ?: "",
                    findViewById<AppCompatEditText>(R.id.etMsg).text.toString()
                ), {
                    dismissLoading()
                    // Clearing the field triggers onTextChanged, which switches the button back to
                    // the bg_corner_7_99 background.
                    findViewById<AppCompatEditText>(R.id.etMsg).setText("")
                    // The refetched project holds the job with the comment just sent.
                    mJob = MyApplication.projectManager.projectInfo?.projectPhaseList?.flatMap { it.resourceGroupList ?: emptyList() }
                        ?.firstOrNull { it.projectJobId == mJob?.projectJobId } ?: mJob
                    initData()
                    // The position extra defaults to -1 when the caller did not pass one.
                    EventBus.getDefault().post(
                        MessageWrap.getInstance(
                            "project_info_update",
                            intent.getIntExtra("position", -1)
                        )
                    )
                }, {
                    dismissLoading()
                    showNetworkActionError(it)
                })
        }
    }

    /**
     * Gives the picture style the page background for its status, title, navigation and
     * preview-bottom bars, white title text and accent-coloured preview and complete text.
     */
    fun initPictureParameterStyle() {
        mPictureParameterStyle.pictureStatusBarColor =
            ContextCompat.getColor(this, R.color.bg_page)
        mPictureParameterStyle.pictureTitleBarBackgroundColor =
            ContextCompat.getColor(this, R.color.bg_page)
        mPictureParameterStyle.pictureNavBarColor =
            ContextCompat.getColor(this, R.color.bg_page)
        mPictureParameterStyle.picturePreviewBottomBgColor =
            ContextCompat.getColor(this, R.color.bg_page)
        mPictureParameterStyle.pictureTitleTextColor =
            ContextCompat.getColor(this, R.color.white)
        mPictureParameterStyle.pictureCheckNumBgStyle =
            R.drawable.picture_num_circle
        mPictureParameterStyle.picturePreviewTextColor = ContextCompat.getColor(this, R.color.colorAccent)
        mPictureParameterStyle.pictureCompleteTextColor = ContextCompat.getColor(this, R.color.colorAccent)
    }


}
