/*
 * Runs the home screen: it lays out a weather block, a floor strip, two shortcut scenes and a
 * device-type grid over a background image, and hosts a navigation drawer with profile, family,
 * invite, operation-record, contact, about and logout entries. onCreate takes the cached HomeData
 * from MyApplication.homeManager, builds each section through the init methods, then fetches
 * templates through MainViewModel and, on success, binds and starts JJMqttService through
 * initMqttService. Tapping a scene shortcut publishes that scene over the bound service. Replies
 * arrive as EventBus MessageWrap events in onMqttMsgReceive, which also handles removal from the
 * home, disconnects, refresh requests and the unread-alarm badge. A network broadcast receiver
 * toggles an error banner, and onDestroy unbinds and unregisters what onCreate set up.
 */
package com.rentatro.smarthome.home

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil
import cn.jpush.android.api.JPushInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.navigation.NavigationView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.GridSpacingItemDecoration
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.home.HomeData
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.beans.scene.Mode
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.devicelist.DeviceTypeActivity
import com.rentatro.smarthome.floor.FloorListActivity
import com.rentatro.smarthome.jpush.TagAliasOperatorHelper
import com.rentatro.smarthome.login.LoginActivity
import com.rentatro.smarthome.me.AboutUsActivity
import com.rentatro.smarthome.me.InviteMemberActivity
import com.rentatro.smarthome.me.MeActivity
import com.rentatro.smarthome.me.MyFamilyActivity
import com.rentatro.smarthome.message.MessageActivity
import com.rentatro.smarthome.mqtt.JJMqttService
import com.rentatro.smarthome.me.OperateRecordActivity
import com.rentatro.smarthome.safe.SecurityActivity
import com.rentatro.smarthome.scene.SceneEditActivity
import com.rentatro.smarthome.scene.SceneListActivity
import com.rentatro.smarthome.mode.dialog.ModeTipDialog
import com.rentatro.smarthome.splash.SplashActivity
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.Util
import com.videogo.util.ConnectionDetector

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions

import q.rorbin.badgeview.DisplayUtil
import q.rorbin.badgeview.QBadgeView

@RuntimePermissions
class MainActivity : BaseActivity(), View.OnClickListener {


    /**
     * Assigned in initUser. onClick and onBackPressed use it, so initUser has to run before any
     * click or back press is handled.
     */
    private lateinit var navigation: NavigationView
    private lateinit var drawer: DrawerLayout
    /**
     * Set in onCreateOptionsMenu. Its action view holds the message icon that the badge is bound
     * to.
     */
    private var item: MenuItem? = null
    /**
     * Measured height of llHomeBg; it stays 0 until llHomeBg has been laid out.
     */
    private var avaHeight = 0
    /**
     * Created in onCreateOptionsMenu. setHomeBadge writes to it, so the badge can only be updated
     * after the options menu exists.
     */
    lateinit var badge: QBadgeView
    /**
     * Runs the delayed drawer close posted by closeDraw.
     */
    private val mCloseHandler = Handler()
    private val mHCloseRunnable = Runnable {
        drawer.closeDrawers()
    }
    /**
     * Height of the navigation bar from Util.getNavigationBarHeightIfRoom. setFullScreen sets it
     * before initUser uses it as the logout button's bottom margin, and it is updated again on
     * every system UI visibility change. The csContent height split also subtracts it.
     */
    private var navHeight = 0
    /**
     * The four spacer views below are resized by setViewHight after the first layout pass.
     */
    private lateinit var csContent: ConstraintLayout
    private lateinit var llHomeBg: LinearLayout
    private lateinit var viewWeatherAddress: View
    private lateinit var viewFloor: View
    private lateinit var viewScene: View
    private lateinit var viewDevice: View

    /**
     * Horizontal list of floors filled from homeData.floors.
     */
    private lateinit var rlFloor: RecyclerView
    private lateinit var mFloorAdapter: FloorAdapter

    /**
     * Shown instead of llSceneList when neither shortcut scene is set.
     */
    private lateinit var rlAddScene: RelativeLayout
    private lateinit var llSceneList: LinearLayout
    private lateinit var llOneScene: LinearLayout
    private lateinit var tvOneMode: TextView
    private lateinit var ivOneMode: ImageView
    private lateinit var llSecondScene: LinearLayout
    private lateinit var tvSecondMode: TextView
    private lateinit var ivSecondMode: ImageView
    private lateinit var ivAllMode0: ImageView
    private lateinit var ivAllMode: ImageView

    /**
     * Four-column grid of device types from homeData.deviceTypes.
     */
    private lateinit var rlDeviceList: RecyclerView
    private lateinit var mDeviceAdapter: DeviceAdapter
    private lateinit var btLogout: Button

    /**
     * Snapshot of MyApplication.homeManager.homeData taken once in onCreate. Every init method
     * reads from it.
     */
    private var homeData: HomeData? = null
    private var mNetworkChangeReceiver: NetworkChangeReceiver? = null

    private lateinit var mainViewModel: MainViewModel

    /**
     * Set by stopMqttService after it unbinds, so that onDestroy does not unbind the same
     * connection a second time.
     */
    private var isUnbindService = false


    /**
     * Index of the shortcut scene whose acknowledgement is awaited. It is 0 or 1 while a run is
     * pending and -1 otherwise. sceneRun sets it, and the ACK_MODE branch resets it to -1.
     */
    private var selectScene = -1

    /**
     * Single click dispatcher for every view registered with this listener, chosen by view id.
     * Drawer entries call closeDraw after starting their screen, so the drawer closes 100 ms
     * later.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.home_menu_mine_avatar -> {
                drawer.openDrawer(navigation)
            }
            R.id.menu_mine_avatar -> {
                val intent = Intent(this, MeActivity::class.java)
                // MeActivity is started for a result so that onActivityResult can refresh the
                // avatar and nickname when it returns RESULT_OK.
                startActivityForResult(intent, MY_PROFILE)
                closeDraw()
            }
            R.id.rl_my_family -> {
                startActivity(Intent(this, MyFamilyActivity::class.java))
                closeDraw()
            }
            R.id.rl_invite -> {
                startActivity(Intent(this, InviteMemberActivity::class.java))
                closeDraw()
            }
            R.id.rl_operate -> {
                startActivity(Intent(this, OperateRecordActivity::class.java))
                closeDraw()
            }
            R.id.tv_contact->{
                // Two-item dialog: index 0 places the call to the number in R.string.phone, index
                // 1 only dismisses.
                AlertDialog.Builder(this,R.style.MyAlterDialog).setItems(arrayOf(getString(R.string.call,getString(R.string.phone)),getString(R.string.scene_list_dialog_cancle))){
                    di,i->
                    when(i){
                        0->{

                            di.dismiss()
                            // If CALL_PHONE is already granted, this runs call() at once.
                            // Otherwise it requests the permission, and call() runs from the
                            // generated result handler once the permission is granted.
                            callWithPermissionCheck()
                        }
                        1->{
                            di.dismiss()
                        }
                    }
                }.show()
            }
            R.id.bt_logout -> {
                // Logout removes the push alias and the stored userId, token and expireAt. It then
                // opens LoginActivity with CLEAR_TASK and NEW_TASK, so the current task, this
                // screen included, is cleared.
                JPushInterface.deleteAlias(this, TagAliasOperatorHelper.sequence)
                SPUtils.remove(this, "userId")
                SPUtils.remove(this, "token")
                SPUtils.remove(this, "expireAt")
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            R.id.rl_add_scene -> {
                val intent = Intent(this, SceneEditActivity::class.java)
                // The shared sceneManager's editMode is set to 1 before SceneEditActivity starts,
                // and the isFromHome extra is passed along with it.
                MyApplication.sceneManager.editMode=1
                intent.putExtra("isFromHome", true)
                startActivity(intent)
            }
            R.id.ll_one_scene -> {
                // The first shortcut maps to position 0 and the second to position 1. The ACK_MODE
                // handler matches these positions through selectScene.
                sceneRun(0)
            }
            R.id.ll_second_scene -> {
                sceneRun(1)
            }
            R.id.iv_all_mode, R.id.iv_all_mode_0 -> {
                startActivity(Intent(this, SceneListActivity::class.java))
            }
            // The network error banner opens the system wireless settings.
            R.id.tv_network_error -> {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
            R.id.rl_about_us -> {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
        }

    }

    companion object {
        /**
         * Request code passed with MeActivity to startActivityForResult and matched in
         * onActivityResult.
         */
        const val MY_PROFILE = 101
        const val MODIFY_PROFILE_NAME = 102
    }

    /**
     * Order matters here. setFullScreen sets navHeight before initUser places the logout button.
     * setBg assigns llHomeBg, which initFloors and the csContent.post block read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        homeData = MyApplication.homeManager.homeData
        setFullScreen()
        this.setBg()
        setToolBar(getString(R.string.app_name), false)
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
        mToolbar.setPadding(0, 0, DisplayUtil.dp2px(this, 15f), 0)
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        csContent = findViewById(R.id.cs_content)
        //设置每个view的相对大小
        csContent.post {
            // The posted block runs after the first layout pass, so the heights read here are
            // measured values rather than 0.
            avaHeight = llHomeBg.height
            val contentHeight = csContent.height
            // Height left for the four spacer views: the measured height of llHomeBg, minus the
            // content, the toolbar, the status bar, the navigation bar and 50dp kept for the
            // logout button. avaHeight is read here after layout; when the result is not
            // positive no view is resized.
            val resHeight = avaHeight - contentHeight - mToolbar.height - BGAQRCodeUtil.getStatusBarHeight(this) - navHeight - DisplayUtil.dp2px(this, 50f)
            if (resHeight > 0) {
                setViewHight(resHeight)
            }
        }
        // Each init method finds its views and fills them from homeData. initScenes also writes
        // the shortcut scenes into MyApplication.sceneManager.
        initUser()
        initWeatherAddress()
        initFloors()
        initScenes()
        initDeviceTypes()

        // A loading dialog, with 12 as its timeout argument, covers the template fetch.
        this.showLoadingWithTimeOut("获取设备信息", 12L)
        // The success callback switches to the UI thread to dismiss loading and start the MQTT
        // service. setUnReadAlarm runs on whatever thread the callback arrives on. The failure
        // callback dismisses loading and shows a toast.
        mainViewModel.getTemplates(mUserId, mToken, {
            runOnUiThread {
                dismissLoading()
                //开启MQTT服务
                initMqttService()
            }
            MyApplication.alarmManager.setUnReadAlarm()
        },   {
            dismissLoading()
            Toast.makeText(this, "获取设备信息失败", Toast.LENGTH_SHORT).show()
        })

        findViewById<TextView>(R.id.tv_network_error).setOnClickListener(this)
        // 当网络状态改变时，通过广播接收者，输出提示信息
        val filter = IntentFilter()
        // Every connectivity change reaches NetworkChangeReceiver. The receiver is unregistered in
        // onDestroy.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        mNetworkChangeReceiver = NetworkChangeReceiver()
        registerReceiver(mNetworkChangeReceiver, filter)

        // After registration, MessageWrap events posted on the default bus reach onMqttMsgReceive
        // on the main thread until onDestroy unregisters this activity.
        EventBus.getDefault().register(this)


        // When the system bars show or hide, the navigation bar height is measured again. The
        // logout button gets fresh 50dp bottom-aligned params with the new margin, the same as in
        // initUser. The spacer heights are not recomputed here.
        window.decorView.setOnSystemUiVisibilityChangeListener {
            navHeight=Util.getNavigationBarHeightIfRoom(this)
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(this, 50f))
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.bottomMargin = navHeight
            btLogout.layoutParams=params
        }
    }



    /**
     * isForeground is set before the shortcut labels are rebuilt from sceneManager, so they follow
     * the current homeScene1 and homeScene2 each time the screen returns.
     */
    override fun onResume() {
        isForeground = true
        setSceneView()
        super.onResume()
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

    override fun onDestroy() {
        // Unbinds only while a service reference is held and stopMqttService has not already
        // unbound.
        if (MyApplication.mqttService != null && !isUnbindService) unbindService(serviceConnection)
        unregisterReceiver(mNetworkChangeReceiver)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The message menu item uses a custom action view. Its click opens MessageActivity, and its
     * iv_message image carries the QBadgeView.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.home_msg, menu)
        item = menu?.findItem(R.id.action_msg)
        item?.setActionView(R.layout.home_msg)
        item?.actionView?.setOnClickListener {
            startActivity(Intent(this, MessageActivity::class.java))
        }
        badge = QBadgeView(this)
        badge.bindTarget(item?.actionView?.findViewById<ImageView>(R.id.iv_message))
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Reads the stored alarmUnReadNum, with 0 as the default. Any positive count, for example 5,
     * gives setBadgeNumber(-1), which QBadgeView draws as a dot without a number. A count of 0
     * hides the badge.
     */
    fun setHomeBadge() {
        val unRead = SPUtils.get(this, "alarmUnReadNum", 0L)
        if (unRead as Long > 0) {
            badge.setBadgeNumber(-1)
        } else {
            badge.setBadgeNumber(0)
        }
    }

    /**
     * Removing the pending close first means that quick repeated taps schedule a single close, 100
     * ms after the last tap.
     */
    private fun closeDraw() {
        mCloseHandler.removeCallbacks(mHCloseRunnable)
        mCloseHandler.postDelayed(mHCloseRunnable, 100)
    }

    /**
     * The time shift from the view model is stored on JJMqttService before the service is bound.
     * Binding with BIND_AUTO_CREATE creates the service, and the mqtt_connect intent also starts
     * it, so it keeps running independently of the binding.
     */
    internal fun initMqttService() {
        mainViewModel.timeShift(mUserId, mToken) {
            JJMqttService.timeShift = it
            val intent = Intent(this@MainActivity, JJMqttService::class.java).setAction("mqtt_connect")
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            ContextCompat.startForegroundService(application, intent)
        }
    }

    /**
     * Shares the bound service through MyApplication.mqttService, which sceneRun and onDestroy
     * check. It is cleared when the connection drops.
     */
    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            MyApplication.mqttService = (service as JJMqttService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            MyApplication.mqttService = null
        }
    }

    /**
     * Unbinds and sets isUnbindService, then sends the mqtt_disconnect action to the service.
     * onMqttMsgReceive reacts to DISCONNECT_SUCCESS or DISCONNECT_FAIL by restarting at
     * SplashActivity.
     */
    private fun stopMqttService() {
        unbindService(serviceConnection)
        isUnbindService = true
        val stopIntent = Intent(this@MainActivity, JJMqttService::class.java)
        stopIntent.action = "mqtt_disconnect"
        ContextCompat.startForegroundService(application, stopIntent)
    }


    /**
     * Assigns llHomeBg, which later steps depend on, and loads the home's bgIcon as a bitmap
     * through homeManager.getImageUrl. The bitmap becomes the layout's background. When loading
     * fails or the request is cleared, the callbacks leave the existing background as it is.
     */
    private fun setBg() {
        llHomeBg = findViewById(R.id.home_bg)
        //Glide背景
        Glide.with(this)
                .asBitmap()
                .load(MyApplication.homeManager.getImageUrl(homeData?.home?.bgIcon))
                .into(object : CustomViewTarget<LinearLayout, Bitmap>(llHomeBg) {
                    override fun onLoadFailed(errorDrawable: Drawable?) {

                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val bitmapDrawable = BitmapDrawable(resources, resource)
                        llHomeBg.background = bitmapDrawable
                    }

                    override fun onResourceCleared(placeholder: Drawable?) {

                    }
                })
    }


    /**
     * Wires up the drawer and its entries and places the logout button. It then fetches the
     * profile asynchronously, filling the views on the UI thread when it arrives and ignoring
     * failures. The invite entry is visible only when homeManager.checkOwner confirms that mUserId
     * owns the home.
     */
    private fun initUser() {
        drawer = findViewById(R.id.drawer)
        // These flags lay the drawer out behind the navigation bar, which is why the logout button
        // gets navHeight as its bottom margin.
        drawer.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        navigation = findViewById(R.id.navigation)
        val avatar = findViewById<CircleImageView>(R.id.home_menu_mine_avatar)
        avatar.setOnClickListener(this)
        findViewById<CircleImageView>(R.id.menu_mine_avatar).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_my_family).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_invite).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_operate).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_contact).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_about_us).setOnClickListener(this)
        btLogout = findViewById(R.id.bt_logout)
        // The button is 50dp tall and aligned to the parent's bottom. The same 50dp is held back
        // in the spacer height calculation in onCreate.
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(this, 50f))
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.bottomMargin = navHeight
        btLogout.layoutParams=params
        btLogout.setOnClickListener(this)
        MyApplication.homeManager.getProfile(mUserId, mToken, {
            runOnUiThread {
                setUserView()
            }
        },   {
        })
        val isHomeAdmin = MyApplication.homeManager.checkOwner(mUserId)
        if (!isHomeAdmin) {
            findViewById<RelativeLayout>(R.id.rl_invite).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rl_invite).visibility = View.VISIBLE
        }
    }

      /**
       * Looks up the current user by mUserId. When none is found, the views keep their current
       * content. The same avatar URL is loaded into both the toolbar avatar and the drawer avatar,
       * with default_user as the placeholder and the error image.
       */
      fun setUserView() {
        val avatar = findViewById<CircleImageView>(R.id.home_menu_mine_avatar)
        val mine = findViewById<CircleImageView>(R.id.menu_mine_avatar)
        val nickName = findViewById<TextView>(R.id.home_menu_mine_nickname)
        val currentUser = MyApplication.homeManager.getUserInfo(mUserId)
        if (currentUser != null) {
            nickName.text = currentUser.displayName
            Glide.with(this)
                    .load(currentUser.profile?.avatarUrl)
                    .placeholder(R.drawable.default_user)
                    .error(R.drawable.default_user)
                    .into(avatar)
            Glide.with(this)
                    .load(currentUser.profile?.avatarUrl)
                    .placeholder(R.drawable.default_user)
                    .error(R.drawable.default_user)
                    .into(mine)
        }
    }


    /*天气*/
    private fun initWeatherAddress() {
        // Weather is requested for the current home. On success, the temperature, the condition
        // text and the air quality formatted through R.string.air_quality are filled in. A failure
        // goes to showNetworkActionError.
        viewWeatherAddress = findViewById(R.id.weather_space)
        val tvTemp = findViewById<TextView>(R.id.home_temp)
        val tvAirDesc = findViewById<TextView>(R.id.home_air_desc)
        val tvAirQlty = findViewById<TextView>(R.id.tv_air_quality)
        val ivAirIcon = findViewById<ImageView>(R.id.home_air_icon)
        val tvAddress = findViewById<TextView>(R.id.home_address)
        val homeId = homeData?.home?.homeId ?: ""
        mainViewModel.getWeather(mUserId, mToken, homeId, {
            //天气信息
            tvTemp.text = it.temperature
            tvAirDesc.text = it.condTxt
            tvAirQlty.text = getString(R.string.air_quality, it.qlty)
        }) {
            showNetworkActionError(ErrorResponse(it))
        }

        val state = homeData?.home?.address?.state
        val city = homeData?.home?.address?.city
        // State and city are joined with no separator, so a state "A" and a city "B" show as "AB".
        tvAddress.text = "$state$city"
    }

    /*楼层*/
    private fun initFloors() {
        // The first post records llHomeBg's height after layout. Floor taps open FloorListActivity
        // with the tapped position as the position extra. setData receives the floors along with
        // llHomeBg's width at the moment it is called.
        viewFloor = findViewById(R.id.floor_space)
        llHomeBg.post { avaHeight = llHomeBg.height }
        rlFloor = findViewById(R.id.rl_floor)
        mFloorAdapter = FloorAdapter(this)
        rlFloor.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        mFloorAdapter.setOnItemClickListener(object : FloorAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val intent = Intent(this@MainActivity, FloorListActivity::class.java)
                intent.putExtra("position", position)
                startActivity(intent)
            }
        })
        rlFloor.adapter = mFloorAdapter
        homeData?.floors?.let { mFloorAdapter.setData(it, llHomeBg.width) }
    }

    /*场景*/
    private fun initScenes() {
        viewScene = findViewById(R.id.scene_space)
        rlAddScene = findViewById(R.id.rl_add_scene)
        llSceneList = findViewById(R.id.ll_scene_list)
        llOneScene = findViewById(R.id.ll_one_scene)
        llOneScene.setOnClickListener(this)
        tvOneMode = findViewById(R.id.tv_one_mode)
        ivOneMode = findViewById(R.id.iv_one_mode)
        llSecondScene = findViewById(R.id.ll_second_scene)
        tvSecondMode = findViewById(R.id.tv_second_mode)
        llSecondScene.setOnClickListener(this)
        ivSecondMode = findViewById(R.id.iv_second_mode)
        ivAllMode0 = findViewById(R.id.iv_all_mode_0)
        ivAllMode = findViewById(R.id.iv_all_mode)
        ivAllMode0.setOnClickListener(this)
        ivAllMode.setOnClickListener(this)
        //赋值
        if ((homeData?.sceneList?.size ?: 0) >= 2) {
            MyApplication.sceneManager.homeScene1 = Mode(
                    _id = homeData?.sceneList?.get(0)?._id
                            ?: "",
                    name = homeData?.sceneList?.get(0)?.name
                            ?: "",
                    iconUrl = homeData?.sceneList?.get(0)?.icon,
                    homeId = mHomeId,
                    serial = mHubId
            )
            MyApplication.sceneManager.homeScene2 = Mode(
                    _id = homeData?.sceneList?.get(1)?._id
                            ?: "",
                    name = homeData?.sceneList?.get(1)?.name
                            ?: "",
                    iconUrl = homeData?.sceneList?.get(1)?.icon,
                    homeId = mHomeId,
                    serial = mHubId
            )
        } else if ((homeData?.sceneList?.size
                        ?: 0) == 1) {
            MyApplication.sceneManager.homeScene1 = Mode(
                    _id = homeData?.sceneList?.get(0)?._id
                            ?: "",
                    name = homeData?.sceneList?.get(0)?.name
                            ?: "",
                    iconUrl = homeData?.sceneList?.get(0)?.icon,
                    homeId = mHomeId,
                    serial = mHubId
            )
        }
        //设置场景选项的显示
        setSceneView()
    }

    /**
     * Three layouts are possible. With no scenes, the add button shows. With only the first scene,
     * the second slot is INVISIBLE, so it keeps its space, and ivAllMode0 shows. With two scenes,
     * both slots and ivAllMode show. Labels are reset to white text because a successful run turns
     * them accent-coloured.
     */
    private fun setSceneView() {
        val scene1 = MyApplication.sceneManager.homeScene1
        val scene2 = MyApplication.sceneManager.homeScene2
        if (scene1 == null && scene2 == null) {
            rlAddScene.visibility = View.VISIBLE
            llSceneList.visibility = View.GONE
            rlAddScene.setOnClickListener(this)
        } else {
            rlAddScene.visibility = View.GONE
            llSceneList.visibility = View.VISIBLE
            if (scene1 != null) {
                tvOneMode.text = scene1.name
                tvOneMode.setTextColor(ContextCompat.getColor(this, R.color.white))
                ivOneMode.setImageResource(MyApplication.sceneManager.getIcon(scene1.iconUrl))
            }
            if (scene2 != null) {
                llSecondScene.visibility = View.VISIBLE
                ivAllMode0.visibility = View.GONE
                ivAllMode.visibility = View.VISIBLE
                tvSecondMode.text = scene2.name
                tvSecondMode.setTextColor(ContextCompat.getColor(this, R.color.white))
                ivSecondMode.setImageResource(MyApplication.sceneManager.getIcon(scene2.iconUrl))
            } else {
                llSecondScene.visibility = View.INVISIBLE
                ivAllMode0.visibility = View.VISIBLE
                ivAllMode.visibility = View.GONE
            }
        }
    }

    /**
     * Records the slot so the acknowledgement can be matched, and picks homeScene1's id for
     * position 0 or homeScene2's id for position 1. When mqttService is null, the ?. call skips
     * publishing, and nothing in this method dismisses the loading dialog.
     */
    private fun sceneRun(position: Int) {
        selectScene = position
        showLoadingWithTimeOut(getString(R.string.in_progress), 12L)
        var sceneId = MyApplication.sceneManager.homeScene1?._id ?: ""
        if (position == 1) {
            sceneId = MyApplication.sceneManager.homeScene2?._id ?: ""
        }
        MyApplication.mqttService?.publishMode(sceneId) {
            dismissLoading()
        }
    }

    /*设备类型*/
    private fun initDeviceTypes() {
        viewDevice = findViewById(R.id.device_space)
        rlDeviceList = findViewById(R.id.rl_device_list)
        mDeviceAdapter = DeviceAdapter(this)
        rlDeviceList.layoutManager = GridLayoutManager(this, 4)
        val includeEdge = false
        val spacing = resources.getDimensionPixelSize(R.dimen.fab_margin)
        val headerNum = 0
        val headerSpacing = resources.getDimensionPixelSize(R.dimen.home_device_spacing)
        rlDeviceList.addItemDecoration(GridSpacingItemDecoration(4, spacing, headerSpacing, includeEdge, headerNum))
        rlDeviceList.adapter = mDeviceAdapter
        mDeviceAdapter.setOnItemClickListener(object : DeviceAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val realData = mDeviceAdapter.mDeviceTypeList[position]
                if (realData.type == DeviceConfig.Device_Type.SAFE.value) {//安防
                    val intent = Intent(this@MainActivity, SecurityActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(this@MainActivity, DeviceTypeActivity::class.java)
                    intent.putExtra("type", realData.type)
                    startActivity(intent)
                }
            }
        })
        homeData?.deviceTypes?.let { mDeviceAdapter.setData(it) }
    }

    /**
     * Content draws behind transparent status and navigation bars.
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the bar colours to take effect. navHeight is
     * measured here, before initUser runs.
     */
    private fun setFullScreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        decorView.systemUiVisibility = option
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        navHeight=Util.getNavigationBarHeightIfRoom(this)
    }

    /**
     * Splits resHeight as 1/3 for weather, 1/3 for floors, 2/15 for scenes and 1/5 for devices,
     * which sums to the whole. With resHeight 600 the parts are 200, 200, 80 and 120. Integer
     * division can lose a few pixels: 100 gives 33, 33, 13 and 20. Each spacer gets new full-width
     * params anchored below the preceding block.
     */
    private fun setViewHight(resHeight: Int) {
        val itemHeight = resHeight / 3
        val itemHeight2 = resHeight * 2 / 15
        val itemHeight3 = resHeight / 5
        val lp = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, itemHeight)
        lp.startToStart = R.id.cs_content
        lp.endToEnd = R.id.cs_content
        lp.topToTop = R.id.cs_content
        viewWeatherAddress.layoutParams = lp

        val lpFloor = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, itemHeight)
        lpFloor.startToStart = R.id.cs_content
        lpFloor.endToEnd = R.id.cs_content
        lpFloor.topToBottom = R.id.ll_weather_address
        viewFloor.layoutParams = lpFloor

        val lpScene = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, itemHeight2)
        lpScene.startToStart = R.id.cs_content
        lpScene.endToEnd = R.id.cs_content
        lpScene.topToBottom = R.id.rl_floor
        viewScene.layoutParams = lpScene

        val lpDevice = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, itemHeight3)
        lpDevice.startToStart = R.id.cs_content
        lpDevice.endToEnd = R.id.cs_content
        lpDevice.topToBottom = R.id.ll_scene
        viewDevice.layoutParams = lpDevice
    }


    /**
     * Back closes an open drawer first and leaves the screen only when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawers()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * An inner class, so it can reach the activity's views. INVISIBLE rather than GONE keeps the
     * banner's space when the network is up.
     */
    private inner class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val tvNetworkError: TextView = findViewById(R.id.tv_network_error)
            if (!ConnectionDetector.isNetworkAvailable(context)) {
                tvNetworkError.visibility = View.VISIBLE
            } else {
                tvNetworkError.visibility = View.INVISIBLE
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated dispatcher, which runs call() when CALL_PHONE was
        // granted.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * ACTION_CALL places the call directly rather than opening the dialer, which is why CALL_PHONE
     * is required.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    fun call() {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:" + getString(R.string.phone))
        startActivity(intent)
    }

    /**
     * Results other than RESULT_OK are ignored. MY_PROFILE is the one request code handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            MY_PROFILE -> {
                //更新用户数据
                setUserView()
            }
        }
    }

    /**
     * Dispatches bus events by their message string. Some branches tear down the session, and
     * others only refresh parts of this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        when {
            JJMqttService.MEMBER_LEAVE == messageWrap.message -> {//当前作为附属成员被移除出家庭
                // Removal from the home clears every shared manager, the stored hubId and homeId
                // and the SDK access token, then stops the MQTT service.
                MyApplication.homeManager.clear()
                MyApplication.deviceManager.clear()
                MyApplication.sceneManager.clear()
                MyApplication.alarmManager.clear()
                MyApplication.remindManager.clear()
                SPUtils.remove(this, "hubId")
                SPUtils.remove(this, "homeId")
                MyApplication.mEZOpenSDK.setAccessToken("")
                stopMqttService()
            }
            "DISCONNECT_SUCCESS" == messageWrap.message || "DISCONNECT_FAIL" == messageWrap.message -> {
                // Either disconnect outcome restarts the app at SplashActivity in a cleared task.
                val intent = Intent(this, SplashActivity::class.java)
                //单独启动一个新的Activity，并且自动清空沿用现有的 Activity。
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            JJMqttService.ACK_MODE == messageWrap.message -> {
                // Loading is dismissed for every mode acknowledgement. The rest runs only when
                // this user sent the command, the screen is in the foreground and the command was
                // run.
                dismissLoading()
                // The value of an ACK_MODE event is cast to AckModeMessage.
                val ackModeMessage = messageWrap.value as AckModeMessage
                if (ackModeMessage.senderId == mUserId && isForeground) {
                    if ("run" == ackModeMessage.payload?.cmd) {
                        // Result "0" marks the slot in selectScene as succeeded. Any other result
                        // shows a ModeTipDialog.
                        if ("0" == ackModeMessage.result) {//成功
                            when (selectScene) {
                                0 -> {
                                    tvOneMode.text = "执行成功"
                                    tvOneMode.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                                }
                                1 -> {
                                    tvSecondMode.text = "执行成功"
                                    tvSecondMode.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                                }
                            }
                            selectScene = -1
                            // Removing before posting restarts the 2-second window, so rapid
                            // successes restore the labels once, 2 s after the last one.
                            mBaseHandler.removeCallbacks(mUpdateSceneRunnable)
                            mBaseHandler.postDelayed(mUpdateSceneRunnable, 2000)
                        } else {
                            // Any earlier tip dialog is removed first, so at most one is showing.
                            // The title is prefixed with the scene name when selectScene is 0 or 1
                            // and is otherwise the plain resultMsg.
                            removeFragmentByTag("modeTipDialog")
                            val bundle = Bundle()
                            var result = ackModeMessage.resultMsg
                            when (selectScene) {
                                0 -> {
                                    result = "${MyApplication.sceneManager.homeScene1?.name} ${ackModeMessage.resultMsg}"
                                }
                                1 -> {
                                    result = "${MyApplication.sceneManager.homeScene2?.name} ${ackModeMessage.resultMsg}"
                                }
                            }
                            bundle.putString("title", result)
                            val modeTipDialog = ModeTipDialog()
                            modeTipDialog.arguments = bundle
                            modeTipDialog.show(supportFragmentManager, "modeTipDialog")
                            selectScene = -1
                        }
                    }
                }
            }
            "refresh" == messageWrap.message -> {
                // A refresh request fetches the templates again and updates the unread alarms. The
                // sections on this screen are not rebuilt from the result here.
                mainViewModel.getTemplates(mUserId, mToken, {
                    MyApplication.alarmManager.setUnReadAlarm()
                }, {
                })
            }
            "home_unread" == messageWrap.message -> {
                //设置报警消息
                setHomeBadge()
            }

        }
    }

    /**
     * Restores each shortcut's scene name and white text after the success label has been shown
     * for 2 seconds.
     */
    private val mUpdateSceneRunnable = Runnable {
        val scene1 = MyApplication.sceneManager.homeScene1
        val scene2 = MyApplication.sceneManager.homeScene2
        if (scene1 != null) {
            tvOneMode.text = scene1.name
            tvOneMode.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
        if (scene2 != null) {
            tvSecondMode.text = scene2.name
            tvSecondMode.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
    }
    /**
     * Toggled by onResume and onPause. The ACK_MODE branch acts only while it is true.
     */
    private var isForeground = true
}
