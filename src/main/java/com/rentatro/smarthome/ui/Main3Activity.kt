/*
 * Hosts the main three-tab screen and keeps its MQTT links to the server and to a local hub
 * running. onCreate picks the first tab: a home view when the stored home data is accepted and has
 * a home, otherwise a project view. For a home it also starts the server MQTT connection and
 * requests unread alarms. Connectivity broadcasts and onRestart start a UDP search through
 * SSDPSocket for a reply naming the current hub, then connect to that hub over a websocket, while
 * a handler runnable resends the search packet every 10 seconds. isForeground and mNetChange are
 * shared by the lifecycle callbacks and the receiver, so a network change seen while stopped is
 * handled on restart.
 */
package com.rentatro.smarthome.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.homes.SwitchHomes
import com.rentatro.smarthome.customview.MyViewPager
import com.rentatro.smarthome.login.JoinHomeActivity
import com.rentatro.smarthome.mqtt.MQTTHelper
import com.rentatro.smarthome.mqtt.SSDPSocket
import com.rentatro.smarthome.project.ProjectFragment
import com.rentatro.smarthome.splash.SplashActivity
import com.rentatro.smarthome.ui.home.HomeFragment
import com.rentatro.smarthome.ui.me.MeFragment
import com.rentatro.smarthome.ui.mode.ModeFragment
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.Util
import com.videogo.util.ConnectionDetector
import java.io.IOException
import java.net.DatagramPacket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Main3Activity : BaseActivity() {

    lateinit var main3ViewModel: Main3ViewModel
    private lateinit var adapter: ViewPagerAdapter
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Must be true for statMQTTConnectForLocalHub to do anything; it starts false.
     */
    private var isEnableLocalHub = false//是否允许局域网连接
    private val isEnableServerHub = true//是否允许服务器连接
    /**
     * Set true in onResume and onRestart and false in onStop; it decides whether a network change
     * starts a local search now or is deferred through mNetChange.
     */
    private var isForeground = true//是否已经resume
    /**
     * Records a network change seen while stopped or on the project screen; onRestart consumes and
     * clears it, but only when isSmart is true.
     */
    private var mNetChange = false
    private var mNetworkChangeReceiver: NetworkChangeReceiver? = null
    /**
     * Replaced on every sendMSearchMessage call; sendUDPPacketRunnable sends through whichever
     * socket is current at that moment.
     */
    var mSock: SSDPSocket? = null
    /**
     * True only when the first tab is HomeFragment; MQTT, unread alarms and local hub search run
     * only in that case.
     */
    private var isSmart = true

    /**
     * Each bottom item maps to a fixed pager index 0 to 2, matching the positions passed to
     * addFragment in onCreate; an unknown id still returns true.
     */
    private val navigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.getItemId()) {
                R.id.navigation_home -> {
                    findViewById<MyViewPager>(R.id.viewpagerMain).currentItem = 0
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_mode -> {
                    findViewById<MyViewPager>(R.id.viewpagerMain).currentItem = 1
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_me -> {
                    findViewById<MyViewPager>(R.id.viewpagerMain).currentItem = 2
                    return@OnNavigationItemSelectedListener true
                }
            }
            true
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main3)
        setFull()
        setLightStatusBar()
        main3ViewModel = ViewModelProvider(this).get(Main3ViewModel::class.java)

        findViewById<BottomNavigationView>(R.id.navView).setOnNavigationItemSelectedListener(
            navigationItemSelectedListener
        )
        adapter = ViewPagerAdapter(supportFragmentManager)

        // The home path needs homeData to be present, accepted and holding a non-null home; if any
        // check fails, ProjectFragment is shown and MQTT is skipped.
        if (MyApplication.homeManager.homeData == null || !MyApplication.homeManager.homeData!!.accepted || MyApplication.homeManager.homeData?.home == null) {
            adapter.addFragment(ProjectFragment.newInstance(), 0)
            isSmart = false
        } else {
            adapter.addFragment(HomeFragment.newInstance(), 0)
            isSmart = true
        }

        adapter.addFragment(ModeFragment.newInstance(), 1)
        adapter.addFragment(MeFragment.newInstance(), 2)
        // With three pages, a limit of 3 keeps every fragment alive, so switching tabs does not
        // rebuild them.
        findViewById<MyViewPager>(R.id.viewpagerMain).offscreenPageLimit = 3//ViewPager预加载
        findViewById<MyViewPager>(R.id.viewpagerMain).adapter = adapter

        if (isSmart)
            statMQTTConnect()

        registerNetWorkReceiver()

        if (isSmart)
            MyApplication.alarmManager.getUnread(mUserId, mToken)

        EventBus.getDefault().register(this)

    }

    override fun onResume() {
        super.onResume()
        isForeground = true
    }

    override fun onStop() {
        super.onStop()
        isForeground = false
    }

    override fun onRestart() {
        super.onRestart()
        isForeground = true
        // Replays a deferred network change: the local search reruns only if the current
        // connection type is 3, and the flag is cleared either way.
        if (isSmart && mNetChange) {
            if (ConnectionDetector.getConnectionType(this) == 3)
                statMQTTConnectForLocalHub()
            mNetChange = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Removes the repeating resend so the handler stops posting it once the activity is
        // destroyed.
        mBaseHandler.removeCallbacks(sendUDPPacketRunnable)
        unregisterReceiver(mNetworkChangeReceiver)
        MyApplication.mqttHelper?.clearData()
    }

    /**
     * An error response shows a network error. A success with a home or a project refreshes the
     * pager, and any other data opens JoinHomeActivity and closes this screen. The request is sent
     * only when homeData is null.
     */
    private fun getHomeData() {
        main3ViewModel.homeResponse.observe(this, { homeResponse ->
            homeResponse?.error?.let {
                dismissLoading()
                showNetworkActionError(it)
            }
            homeResponse?.data?.let {
                dismissLoading()
                if (it.status == "success" && it.data.res?.home != null) {
                    adapter.notifyDataSetChanged()
                } else if (it.status == "success" && it.data.res?.project != null) {
                    adapter.notifyDataSetChanged()
                } else {
                    startActivity(Intent(this, JoinHomeActivity::class.java))
                    finish()
                }
            }
        })

        if (MyApplication.homeManager.homeData == null)
            main3ViewModel.getHomeAndTemplate(Util.getAppInfo(this))
    }

    private inner class ViewPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * List index is the page position; addFragment inserts at an index, so pages must be added
         * in order from 0, because an index above the list size throws IndexOutOfBoundsException.
         */
        val mFragmentList: MutableList<androidx.fragment.app.Fragment> = ArrayList()
        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return mFragmentList[position]
        }

        fun addFragment(fragment: androidx.fragment.app.Fragment, position: Int) {
            mFragmentList.add(position, fragment)
        }
    }

    /**
     * Clears the translucent flags and lays content under a transparent status bar.
     */
    private fun setFull() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT//内容铺满
    }


    /**
     * Removes any dialog already shown under the same tag before showing a new one. The cast needs
     * the passed list to be an ArrayList, or it throws ClassCastException.
     */
    fun showSwitchHomes(switchHomesList: List<SwitchHomes>) {
        removeFragmentByTag("SwitchHomeDialog")
        val bd = Bundle()
        bd.putParcelableArrayList("homesList", switchHomesList as ArrayList<SwitchHomes>)
        val switchHomeDialog = SwitchHomeDialog()
        switchHomeDialog.setConfirmListener(object : SwitchHomeDialog.OnConfirmListener {
            // Drops both MQTT connections and the cached home, stores homeId under key, then
            // restarts at SplashActivity in a cleared new task so the app reloads for the chosen
            // home.
            override fun onConfirm(homeId: String, key: String) {
                if (homeId != null && key != null) {
                    MyApplication.mqttHelper?.disconnect()
                    MyApplication.mqttHelper?.disconnectFromLocal()
                    MyApplication.homeManager.clearHomeData()
                    SPUtils.put(this@Main3Activity, key, homeId)
                    var intent = Intent(this@Main3Activity, SplashActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
        })
        switchHomeDialog.setJoinListener(object : SwitchHomeDialog.OnJoinListener {
            override fun onJoin() {
                startActivity(Intent(this@Main3Activity, JoinHomeActivity::class.java))
            }

        })
        switchHomeDialog.setArguments(bd)
        switchHomeDialog.show(supportFragmentManager, "SwitchHomeDialog")
    }

    /**
     * MQTT配置
     */
    private fun statMQTTConnect() {
        // Creates a fresh helper on each call and stores it in MyApplication, where the rest of
        // this class reaches it.
        MyApplication.mqttHelper = MQTTHelper(MyApplication.application)
        MyApplication.mqttHelper?.initData()
        if (isEnableServerHub && ConnectionDetector.isNetworkAvailable(this))
            // connect is called only from the timeShift callback, after the result is stored in
            // mqttTimeShift; with no network available, neither step runs.
            main3ViewModel.timeShift(mUserId, mToken) {
                MyApplication.mqttHelper?.mqttTimeShift = it
                MyApplication.mqttHelper?.connect()
            }
    }

    /**
     * MQTT退出配置（用户被移除）
     */
    private fun stopMQTTConnect() {
        // Same teardown as switching homes, but no home id is saved before the splash restart.
        MyApplication.mqttHelper?.disconnect()
        MyApplication.mqttHelper?.disconnectFromLocal()
        MyApplication.homeManager.clearHomeData()
        var intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }


    fun statMQTTConnectForLocalHub() {
        // Closes the old socket and cancels pending resends before a new search, so only one
        // repeating runnable is scheduled. The search runs on an IO coroutine with receiving
        // enabled, and resends begin 10 seconds later.
        if (isEnableLocalHub && isForeground) {
            mSock?.close()
            mBaseHandler.removeCallbacks(sendUDPPacketRunnable)
            GlobalScope.launch { withContext(Dispatchers.IO) { sendMSearchMessage(true) } }
            mBaseHandler.postDelayed(sendUDPPacketRunnable, 10 * 1000)
        }
    }

    var sendUDPPacketRunnable: Runnable = object : Runnable {
        override fun run() {
            // Reschedules itself before sending, so it repeats every 10 seconds until
            // removeCallbacks is called; send errors are only logged.
            mBaseHandler.postDelayed(this, 10 * 1000)
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        mSock?.send()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun acquireMultiLock() {
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicastLock = wifiManager.createMulticastLock("multicastLock")
        // The lock is reference counted, so each acquire needs a matching release;
        // releaseMultiLock releases once, and only if the lock is held.
        multicastLock?.setReferenceCounted(true)
        multicastLock?.acquire()
    }

    private fun releaseMultiLock() {
        if (multicastLock != null && multicastLock?.isHeld == true) {
            multicastLock?.release()
        }
    }

    /**
     * 发送UDP广播
     */
    fun sendMSearchMessage(isStartReceive: Boolean = false) {
        // Socket send and receive block, so callers must run this off the main thread, as
        // statMQTTConnectForLocalHub does.
        acquireMultiLock()

        Log.d("Main3Activity", "开始本地控搜索")
        var IP: String? = null
        mSock = SSDPSocket()
        mSock?.let { sock ->
            try {
                sock.send()

                if (isStartReceive) {
                    val startTime = System.currentTimeMillis()
                    while (true) {

                        // Receive response.
                        val pack: DatagramPacket = sock.receive()

                        // The receive buffer can be longer than the reply, so the text is cut at
                        // the first zero byte; for example, a buffer holding A, B, 0, 0 gives
                        // length 2 and the text "AB".
                        var dateLen = pack.data.size
                        for (i in pack.data.indices) {
                            if (pack.data[i].toInt() == 0) {
                                dateLen = i
                                break
                            }
                        }
                        val msg = String(pack.data, 0, dateLen).trim()
                        Log.e("Main3Activity", msg)

                        IP = findHubSN(msg)
                        // Ends the loop on the first matching reply or after 60 seconds from the
                        // first send; the elapsed time is checked only after each packet arrives.
                        if (IP != null || System.currentTimeMillis() - startTime > 60 * 1000) {
                            mBaseHandler.removeCallbacks(sendUDPPacketRunnable)
                            break
                        }
                    }
                }
                sock.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        releaseMultiLock()

        IP?.let { it ->
            runOnUiThread {
                val ip = "ws://${it}:8080/"
                Log.e("Main3Activity", ip)
                MyApplication.mqttHelper?.connectLocalHub(ip) {
                    statMQTTConnectForLocalHub()
                }
            }

        }


    }

    // Returns the LOCATION value of a response whose SM_ID matches the current hub, or null.
    private fun findHubSN(c: String): String? {
        val items = c.split("\r\n")

        var isSN = false
        var ip: String? = null
        for (item in items) {
            if (item.contains("SM_ID") && item.contains(":") && item.split(":").size > 1) {
                val sn = item.split(":")[1]
                if (sn.trim() == mHubId)
                    isSN = true
            }
        }
        if (isSN) {
            for (item in items) {
                if (item.contains("LOCATION") && item.contains(":") && item.split(":").size > 1) {
                    val sn = item.split(":")[1]
                    ip = sn.trim()
                }
            }
        }
        return ip
    }

    private fun registerNetWorkReceiver() {
        //create intentfilter to receive change in network state
        val mNetworkStateFilter = IntentFilter()
        mNetworkStateFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        mNetworkChangeReceiver = NetworkChangeReceiver()
        registerReceiver(mNetworkChangeReceiver, mNetworkStateFilter)
    }

    inner class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Posts network availability to EventBus subscribers on every connectivity broadcast,
            // whatever screen is shown.
            if (!ConnectionDetector.isNetworkAvailable(context)) {
                EventBus.getDefault().post(MessageWrap.getInstance("network_not_available"))
            } else {
                EventBus.getDefault().post(MessageWrap.getInstance("network_available"))
            }
            // On the home screen in the foreground, only connection type 3 restarts the local
            // search; otherwise the change is stored in mNetChange for onRestart.
            if (isSmart) {
                if (isForeground) {
                    if (ConnectionDetector.getConnectionType(context) == 3)
                        statMQTTConnectForLocalHub()
                } else mNetChange = true
            } else mNetChange = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {
        // Delivered on the main thread; only MEMBER_LEAVE acts, tearing down MQTT and restarting
        // at the splash screen, and every other message is ignored.
        if (messageWrap.message == MQTTHelper.MEMBER_LEAVE) {
            stopMQTTConnect()
        }
    }

}
