/*
 * Hosts the project detail screen. It sets a white, light status bar and toolbar, creates the
 * ProjectDetailViewModel and shows fragments in a single container. A RateView switches that
 * container between the detail fragment and a rating fragment. It also fills in a
 * PictureParameterStyle for the picture selector. If SingleInstanceActivity.register returns null,
 * onCreate stops right after super, and no layout, view model or fragment is set up.
 */
package com.rentatro.smarthome.project

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.luck.picture.lib.style.PictureParameterStyle
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity

class ProjectDetailActivity : BaseActivity() {
    /**
     * Scoped to this activity through ViewModelProvider(this), so any code asking the same
     * provider with this activity gets this same instance.
     */
    lateinit var projectDetailViewModel: ProjectDetailViewModel
    /**
     * Starts as a default style and takes its colours only from initPictureParameterStyle at the
     * end of onCreate.
     */
    var mPictureParameterStyle: PictureParameterStyle = PictureParameterStyle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_project_detail)

        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()

        setLightToolBar(getString(R.string.project_detail), true)

        val viewModelProvider = ViewModelProvider(this)
        projectDetailViewModel = viewModelProvider[ProjectDetailViewModel::class.java]

        // Wired before the first fragment is shown, so the rate button works once the screen
        // appears.
        initRate()

        displayFragment(ProjectDetailFragment.newInstance())

        initPictureParameterStyle()
    }

    private fun initRate() {
        findViewById<RateView>(R.id.rateViewDetail).setView()
        findViewById<RateView>(R.id.rateViewDetail).setOnRateListener(object :
            RateView.RateListener {
            override fun onRate() {
                // Read on every click and taken as false when home data or its project is missing.
                val rate = MyApplication.homeManager.homeData?.project?.isRate ?: false
                // With the mark flag off, the rating fragment is shown and the button reads "mark
                // later". With it on and the project not rated, the detail fragment returns and
                // the button reads "mark". With it on and the project rated, nothing changes.
                if (!findViewById<RateView>(R.id.rateViewDetail).isShowMark) {
                    displayFragment(RateFragment.newInstance())
                    findViewById<RateView>(R.id.rateViewDetail).isShowMark = true
                    findViewById<RateView>(R.id.rateViewDetail).setRateButtonText(R.string.mark_later)
                } else if (!rate) {
                    displayFragment(ProjectDetailFragment.newInstance())
                    findViewById<RateView>(R.id.rateViewDetail).isShowMark = false
                    findViewById<RateView>(R.id.rateViewDetail).setRateButtonText(R.string.mark)
                }
            }
        })
    }

    fun displayFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Replace puts the new fragment in place of the current one with no back-stack entry, so
        // Back leaves the activity instead of returning to the earlier fragment.
        fragmentTransaction.replace(
            R.id.fragment_holder_project_detail,
            fragment
        ).commitAllowingStateLoss() //允许在Activity保存状态后提交

    }

    /**
     * Sets only colours and one drawable. The status bar, title bar, nav bar and preview bottom
     * all use bg_page, and the action texts use colorAccent.
     */
    fun initPictureParameterStyle() {
        // 状态栏背景色
        mPictureParameterStyle.pictureStatusBarColor =
            ContextCompat.getColor(this, R.color.bg_page)
        // 设置相册Activity标题栏背景色
        mPictureParameterStyle.pictureTitleBarBackgroundColor =
            ContextCompat.getColor(this, R.color.bg_page)
        // 设置相册导航条颜色
        mPictureParameterStyle.pictureNavBarColor = ContextCompat.getColor(this, R.color.bg_page)
        //预览界面底部背景色
        mPictureParameterStyle.picturePreviewBottomBgColor =
            ContextCompat.getColor(this, R.color.bg_page)
        //相册标题字体
        mPictureParameterStyle.pictureTitleTextColor = ContextCompat.getColor(this, R.color.white)
        //选择相册右侧按钮样式
        mPictureParameterStyle.pictureCheckNumBgStyle = R.drawable.picture_num_circle
        // 相册底部导航预览文字颜色
        mPictureParameterStyle.picturePreviewTextColor =
            ContextCompat.getColor(this, R.color.colorAccent)
        // The complete button text uses the same accent as the preview text.
        mPictureParameterStyle.pictureCompleteTextColor =
            ContextCompat.getColor(this, R.color.colorAccent)
    }
}
