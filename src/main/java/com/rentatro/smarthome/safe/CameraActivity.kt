/*
 * Plays a live camera stream through an EZPlayer that draws on a SurfaceView, with buttons for
 * sound and for switching between portrait and landscape full screen. initData reads device and
 * camera info from intent extras, initView registers the surface callback, and surfaceCreated
 * starts playback on the first surface. The player reports back through mHandler: success marks
 * the stream as playing and applies the stored sound setting, while failure stops it and, for two
 * error codes, asks for a verification code, saves it through CameraViewModel and starts again.
 * mStatus is shared by the lifecycle callbacks, the screen-off receiver and the start/stop
 * methods, so repeated starts are skipped and only paused streams resume.
 */
package com.rentatro.smarthome.safe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.Menu
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.safe.dialog.VerifyCodeInputDialog
import com.videogo.errorlayer.ErrorInfo
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.bean.EZCameraInfo
import com.videogo.openapi.bean.EZDeviceInfo
import com.videogo.util.ConnectionDetector
import com.videogo.util.LocalInfo

import q.rorbin.badgeview.DisplayUtil

/**
 * The activity is its own surface callback, player message callback and click listener, so every
 * one of these events arrives in this class.
 */
class CameraActivity : BaseActivity(),
    SurfaceHolder.Callback,
    Handler.Callback,
    View.OnClickListener {
    private val tag = "CameraActivity"

    private var mLocalInfo: LocalInfo? = null

    /**
     * Only read in onResume, where a landscape value makes it return before any UI or playback
     * work.
     */
    private var mOrientation = Configuration.ORIENTATION_PORTRAIT

    /**
     * Handler(callback) binds to the looper of the thread that creates it; the first access is in
     * startRealPlay, which runs from UI callbacks, so player messages reach handleMessage on the
     * main thread.
     */
    private val mHandler by lazy { Handler(this) }

    /**
     * Stays null until a ratio message arrives; setSurfaceParams then falls back to a height of
     * 400dp.
     */
    private var mVideoHeight: Int? = null
    /**
     * Filled in after the first layout pass, because the surface has no measured width before
     * that.
     */
    private var mVideoWidth:Int? = null
    private var mRealRatio = 0.5625f

    private lateinit var mRlCamera:RelativeLayout
    private lateinit var mRealPlaySv: SurfaceView
    /**
     * Set to null in surfaceDestroyed, so a player created while no surface exists is started
     * without one and gets the holder later from surfaceCreated.
     */
    private var mRealPlaySh: SurfaceHolder? = null
    private var mEZPlayer: EZPlayer? = null
    private var mDeviceInfo: EZDeviceInfo? = null
    private var mCameraInfo: EZCameraInfo? = null
    private lateinit var mTvTip:TextView
    private lateinit var mLoadingView: ProgressBar
    private lateinit var mRealplayControlRl: LinearLayout
    private lateinit var mTvSound: TextView
    private lateinit var mTvIntercom:TextView
    private lateinit var mTvFullScreen:TextView
    private lateinit var mTvViewBack:TextView
    private lateinit var mTvPlay:TextView

    private var mCameraDevice: Device? = null

    // 0 init, 1 starting, 2 stopped, 3 playing, 4 paused
    private var mStatus = 0
    /**
     * Registered in initData and unregistered in onDestroy; stays null when onCreate returns
     * early.
     */
    private var mBroadcastReceiver: RealPlayBroadcastReceiver? = null

    private var isLandscape: Boolean = false
    private lateinit var mLandToolbar: Toolbar

    private lateinit var cameraViewModel: CameraViewModel

    /**
     * Created during construction on the main thread, and used to delay the system bar changes by
     * UI_ANIMATION_DELAY milliseconds.
     */
    private val mHideHandler = Handler()

    // 全屏时隐藏系统栏
    private val mHidePart2Runnable = Runnable {
        // IMMERSIVE_STICKY hides the status and navigation bars, and a swipe from the edge shows
        // them only for a short time.
        mRealPlaySv.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private val mShowPart2Runnable = Runnable {
        // LAYOUT_FULLSCREEN lets content draw under the status bar, so the toolbar is padded down
        // by the status bar height to stay visible.
        mToolbar.setPadding(0, BGAQRCodeUtil.getStatusBarHeight(this@CameraActivity), 0, 0)
        mRealPlaySv.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * Messages that arrive after finish() are ignored. Returning false also passes each message on
     * to the Handler's own handleMessage.
     */
    override fun handleMessage(msg: Message?): Boolean {
        if (isFinishing) {
            return false
        }
        Log.d(tag, "handleMessage:${msg?.what}")
        when (msg?.what) {
            102 -> {
                mLoadingView.visibility = View.GONE
                handlePlaySuccess(msg)
            }
            103 -> {
                mLoadingView.visibility = View.GONE
                handlePlayFail(msg)
            }
            // 视频宽高比变化，格式为 "宽:高"
            134 -> {
                // For "16:9" the ratio is 9 / 16.0 = 0.5625; with a surface width of 1080 px the
                // new height is 607 px.
                val rationValue = (msg.obj as String).split(":")
                val widthRatio = rationValue[0].toInt()
                val heightRatio = rationValue[1].toInt()
                val realRatio = heightRatio / (widthRatio * 1.0f )
                mVideoHeight = (realRatio * mVideoWidth!!).toInt()
                setSurfaceParams()
            }
        }
        return false
    }

    /**
     * On the first surface mStatus is still 0, so playback starts here. After the activity was
     * stopped, onResume restarts playback and this callback only gives the new holder to the
     * player.
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {
        mEZPlayer?.setSurfaceHold(holder)
        mRealPlaySh = holder!!
        if (mStatus == 0) {
            startRealPlay()
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder?,
        format: Int,
        width: Int,
        height: Int
    ) {
        mEZPlayer?.setSurfaceHold(holder)
        mRealPlaySh = holder
    }

    /**
     * Detaches the player from the surface because the surface is no longer usable.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        mEZPlayer?.setSurfaceHold(null)
        mRealPlaySh = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register yields null, onCreate stops here, before the layout, the receiver and the
        // views are set up.
        SingleInstanceActivity.register(this) ?: return
        setContentView(R.layout.activity_camera)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // initData has to run before initView, because setToolBarView compares against
        // mDeviceInfo's serial to choose the title and mCameraDevice. The view model is only
        // needed later, by addCameraPassword.
        initData()
        initView()
        cameraViewModel = ViewModelProvider(this).get(CameraViewModel::class.java)
    }

    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener {
        true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }


    override fun onResume() {
        super.onResume()
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        initUI()
        Log.i(tag, "onResume real play status:$mStatus")

        // Any device status other than 1 stops playback and shows the tip view. Otherwise a stream
        // paused by onStop or by screen-off (status 4) starts again.
        if (mCameraInfo != null && mDeviceInfo != null && mDeviceInfo?.status != 1) {
            if (mStatus != 2) {
                stopRealPlay()
            }
            // 显示设备不在线或禁用的UI
            mTvTip.visibility = View.VISIBLE
        } else {
            if (mStatus == 4 || mStatus == 5) {
                startRealPlay()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // stopRealPlay sets status 2, and the value is then changed to 4 so that onResume resumes
        // the stream. Status 2 is kept for explicit stops, such as back, failure or an offline
        // device, which onResume does not restart.
        if (mStatus != 2) {
            stopRealPlay()
            mStatus = 4
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mEZPlayer?.release()
        // The null check covers the case where onCreate returned before initData registered the
        // receiver.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver)
            mBroadcastReceiver = null
        }
    }

    override fun onBackPressed() {
        // In landscape, back returns to portrait and does not leave the screen.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return
        }
        if (mStatus != 2) {
            stopRealPlay()
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false
            mToolbar.visibility = View.VISIBLE
            mRealplayControlRl.visibility = View.VISIBLE
            mLandToolbar.visibility = View.GONE
            setSurfaceParams()
            // The pending runnable for the other orientation is cancelled, so after quick toggles
            // only the latest system bar state is applied once the delay has passed.
            mHideHandler.removeCallbacks(this.mHidePart2Runnable)
            mHideHandler.postDelayed(this.mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
        } else {
            isLandscape = true
            mToolbar.visibility = View.GONE
            mRealplayControlRl.visibility = View.GONE
            mLandToolbar.visibility = View.VISIBLE
            setSurfaceParams()
            mHideHandler.removeCallbacks(this.mShowPart2Runnable)
            mHideHandler.postDelayed(this.mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
        }
    }

    private fun setSurfaceParams() {
        // Landscape fills the parent. Portrait uses mVideoHeight, either from the last ratio
        // message or 400dp converted to pixels.
        if (isLandscape) {
            mRlCamera.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            mRealPlaySv.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        } else {
            mVideoHeight ?: let {
                mVideoHeight = DisplayUtil.dp2px(this, 400f)
            }
            mRlCamera.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mVideoHeight!!)
            mRealPlaySv.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mVideoHeight!!)
        }
    }

    private fun initData() {
        mLocalInfo = LocalInfo.getInstance()
        mBroadcastReceiver = RealPlayBroadcastReceiver()
        val intentFilter = IntentFilter()
        // Only screen-off is listened for; the receiver pauses playback.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(mBroadcastReceiver, intentFilter)

        // Both extras are optional. A missing camera info leaves startRealPlay showing the loading
        // view without creating a player.
        if (intent.hasExtra("com.videogo.EXTRA_DEVICE_INFO")) {
            mDeviceInfo = intent.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO")
        }
        if (intent.hasExtra("com.videogo.EXTRA_CAMERA_INFO")) {
            mCameraInfo = intent.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO")
        }
    }

    private fun setToolBarView() {
        // Default title, used when no camera device matches the serial.
        var tt = "摄像头"
        val cameraIds = MyApplication.deviceManager.deviceTypeMap["camera"]
        // Scans every device listed under "camera" and matches deviceParams.address against the
        // device serial. If several devices match, the last one wins, and its name, or else the
        // serial, becomes the title.
        cameraIds?.forEach {
            val address =
                MyApplication.deviceManager.deviceMap[it]?.deviceParams?.address
            if (address == mDeviceInfo?.deviceSerial!!) {
                // mCameraDevice later supplies the verification code and the id used when saving a
                // password.
                mCameraDevice = MyApplication.deviceManager.deviceMap[it]
                tt = MyApplication.deviceManager.deviceMap[it]?.name
                    ?: mDeviceInfo?.deviceSerial ?: ""
            }
        }
        setLightToolBar(tt, true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        mLandToolbar = findViewById(R.id.land_toolbar)
        mLandToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun initView() {
        setToolBarView()
        mRlCamera = findViewById(R.id.rl_camera)
        mRealPlaySv = findViewById(R.id.surface)
        mRealPlaySh = mRealPlaySv.holder
        mRealPlaySh?.addCallback(this)
        // post runs after layout, so the width is measured by then; the ratio message handler
        // reads this width.
        mRealPlaySv.post {
            mVideoWidth = mRealPlaySv.width
        }


        mTvTip = findViewById(R.id.tv_device_offline)
        mRealplayControlRl = findViewById(R.id.realplay_control_rl)
        mTvSound = findViewById(R.id.tv_sound)
        mTvSound.setOnClickListener(this)
        mTvIntercom = findViewById(R.id.tv_inter_com)
        mTvIntercom.isEnabled = false
        mTvFullScreen = findViewById(R.id.tv_full_screen)
        mTvFullScreen.setOnClickListener(this)
        mTvViewBack = findViewById(R.id.tv_view_back)
        mTvViewBack.setOnClickListener(this)
        mTvPlay = findViewById(R.id.tv_play)
        mTvPlay.setOnClickListener(this)
        mLoadingView = findViewById(R.id.realplay_play_loading)

    }

    private fun initUI() {
        if (mCameraInfo != null) {
            mLocalInfo?.let {
                if (it.isSoundOpen) {
                    mTvSound.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.safe_camera_sound, 0,0)
                } else {
                    mTvSound.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.safe_camera_no_sound, 0,0)
                }
            }
        }
    }

    private fun startRealPlay() {
        Log.d(tag, "startRealPlay")

        // Starting or already playing: a second start would create a new player and drop the
        // running stream.
        if (1 == mStatus
            || 3 == mStatus
        ) {
            return
        }
        // Only a toast is shown; the start continues even without a network.
        if (!ConnectionDetector.isNetworkAvailable(this)) {
            Toast.makeText(this,
                getString(R.string.realplay_play_fail_becauseof_network),
                Toast.LENGTH_SHORT).show()
        }
        // Status and loading view are set before the player exists, and the loading view is hidden
        // again when a success or failure message arrives.
        mStatus = 1
        mLoadingView.visibility = View.VISIBLE
        if (mCameraInfo != null) {
            // A new player is created on every start. The previous instance is released first.
            mEZPlayer?.release()
            mEZPlayer =   MyApplication.mEZOpenSDK.createPlayer(mCameraInfo?.deviceSerial, mCameraInfo?.cameraNo)
            mEZPlayer ?: return

            if (mDeviceInfo == null) {
                return
            }
            // 设置密码
            var verifyCode = mCameraDevice?.deviceParams?.channel

            verifyCode = mCameraDevice?.settings?.let {
                val jsonValue =  it["__yingshi"]?.asJsonObject
                val password = jsonValue?.get("password")?.asString
                password
            } ?: verifyCode
            // Code, handler and surface are all set before startRealPlay, so the attempt uses the
            // code and its result is posted to handleMessage.
            mEZPlayer?.setPlayVerifyCode(verifyCode)
            mEZPlayer?.setHandler(mHandler)
            mEZPlayer?.setSurfaceHold(mRealPlaySh)
            mEZPlayer?.startRealPlay()
        }
    }

    private fun stopRealPlay() {
        Log.d(tag, "stopRealPlay")
        // Status is set first, so callers that mean "paused" change it to 4 only after this
        // returns.
        mStatus = 2
        mEZPlayer?.stopRealPlay()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_sound -> {
                onSoundBtnClick()
            }
            R.id.tv_full_screen -> {
                // The orientation change then reaches onConfigurationChanged, which swaps the
                // toolbars and resizes the surface.
                requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
    }

    private fun onSoundBtnClick() {
        // The setting is stored in LocalInfo, so it stays the same across players and is read
        // again by initUI and setRealPlaySound.
        mLocalInfo?.let {
            if (it.isSoundOpen) {
                it.setSoundOpen(false)
                mTvSound.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.safe_camera_no_sound, 0,0)
            } else {
                mLocalInfo?.setSoundOpen(true)
                mTvSound.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.safe_camera_sound, 0,0)
            }
        }
        setRealPlaySound()
    }

    private fun setRealPlaySound() {
        // Does nothing without a player. handlePlaySuccess calls it again, so the stored choice
        // also applies to a stream that has just started.
        if (mEZPlayer != null) {
            if (mLocalInfo?.isSoundOpen!!) {
                mEZPlayer?.openSound()
            } else {
                mEZPlayer?.closeSound()
            }
        }
    }

    private fun handlePlaySuccess(msg: Message?) {
        Log.d(tag, "handlePlaySuccess")
        mStatus = 3
        setRealPlaySound()
    }

    fun handlePlayFail(msg: Message) {
        // Failure messages carry an ErrorInfo in obj; its code selects the UI in
        // updateRealPlayFailUI.
        val err = msg.obj as ErrorInfo
        val errorCode = err.errorCode
        Log.e(tag, "handlePlayFail:$errorCode")
        // Status becomes 2 here, which lets a later startRealPlay pass its guard after a password
        // is entered.
        stopRealPlay()
        updateRealPlayFailUI(errorCode)
    }

    fun updateRealPlayFailUI(errorCode: Int) {
        when (errorCode) {
            // 设备已加密，需要输入验证码
            400035,
            400036 -> {
                // Any earlier dialog with the same tag is removed first, so repeated failures show
                // only one dialog.
                removeFragmentByTag("Dialog")
                val verifyCodeinputDialog = VerifyCodeInputDialog()
                verifyCodeinputDialog.onConfirm = {
                    verifyCodeinputDialog.dismiss()
                    addCameraPassword(it)
                }
                // Cancelling closes the whole screen, because playback cannot go on without the
                // code.
                verifyCodeinputDialog.onCancel = {
                    verifyCodeinputDialog.dismiss()
                    finish()
                }
                verifyCodeinputDialog.show(supportFragmentManager, "Dialog")
            }
            else -> {

            }
        }
    }

    /**
     * Sends the code to the server with the user's id and token. Both the success and the error
     * callback store the code locally and restart playback, so the new code is tried even when
     * saving fails; on error the message is also shown.
     */
    fun addCameraPassword(password: String) {
        showLoading()
        val userId = mUserId
        val token = mToken
        val cameraId = (mCameraDevice?._id)?:""
        cameraViewModel.addCameraPassword(userId,token,cameraId,password,{
            dismissLoading()
            MyApplication.deviceManager.updateDeviceSetting(mCameraDevice?._id?:"", password)
            startRealPlay()
        }) {
            dismissLoading()
            showNetworkActionError(it)
            MyApplication.deviceManager.updateDeviceSetting(mCameraDevice?._id?:"", password)
            startRealPlay()
        }
    }

    inner class RealPlayBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Setting status 4 after stopping lets onResume restart the stream when the user
            // returns.
            if (Intent.ACTION_SCREEN_OFF == intent?.action) { // 灭屏，停止加载视频
                if (mStatus != 2) {
                    stopRealPlay()
                    mStatus = 4
                }
            }
        }

    }

    companion object {
        /**
         * Delay in milliseconds before the system bars are hidden or shown after an orientation
         * change.
         */
        private var UI_ANIMATION_DELAY = 300
    }
}
