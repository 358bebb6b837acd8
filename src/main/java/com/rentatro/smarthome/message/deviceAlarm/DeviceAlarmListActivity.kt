/*
 * Shows one tab per floor that has unhandled device alarms, with each tab backed by a
 * DeviceAlarmListFragment that holds that floor's rooms, or an empty layout when no floor has any.
 * Data arrives in two ways: an initial fetch through MyApplication.alarmManager started in
 * onCreate, and later pushes delivered by EventBus. Both paths end in updateView, which rebuilds
 * the title and fragment lists that the pager adapter reads. The unread read-timestamp is
 * refreshed on resume and on stop, and the toolbar menu opens the history screen.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.deviceAlarm.AlarmFloorData
import com.rentatro.smarthome.util.SPUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceAlarmListActivity : BaseActivity() {

    /**
     * Returns true for every item, so all menu clicks count as handled, even though only the
     * history action does anything.
     */
    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        if (item.itemId == R.id.action_history_record) {
            startActivity(Intent(this, DeviceAlarmHistoryListActivity::class.java))
        }
        true
    }

    /**
     * Parallel lists where index i holds the tab title and fragment for the same floor. updateView
     * clears and refills them together, and the adapter reads both by position.
     */
    private var mTitleList = mutableListOf<String>()
    private var mFloorAlarmFragmentList = mutableListOf<Fragment>()
    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewpager: ViewPager
    private lateinit var mPagerAdapter: ViewPagerAdapter

    private lateinit var deviceAlarmListViewModel: DeviceAlarmListViewModel
    private lateinit var userId: String
    private lateinit var token: String
    private lateinit var mLlEmpty: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register yields null, onCreate returns right after super.onCreate and skips the
        // layout, data loading and EventBus registration.
        SingleInstanceActivity.register(this)?:return

        setContentView(R.layout.activity_device_alarm_list)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.device_alarm_record), true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)

        deviceAlarmListViewModel = ViewModelProvider(this)[DeviceAlarmListViewModel::class.java]

        // Missing preferences fall back to an empty string, and the casts hold only while these
        // keys are stored as strings.
        userId = SPUtils.get(this, "userId", "") as String
        token = SPUtils.get(this, "token", "") as String
        initView()
        getData()

        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        MyApplication.alarmManager.updateReadTimestamp("DeviceAlarmUnReadNum", null)
        super.onResume()
    }

    override fun onStop() {
        MyApplication.alarmManager.updateReadTimestamp("DeviceAlarmUnReadNum", null)
        super.onStop()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.device_alarm_history, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun initView() {
        mTabLayout = findViewById(R.id.tab_layout)
        mViewpager = findViewById(R.id.viewpager)
        mLlEmpty = findViewById(R.id.ll_empty)

        mPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        mViewpager.adapter = mPagerAdapter
        mTabLayout.setupWithViewPager(mViewpager)
    }


    /**
     * Both callbacks switch to the UI thread because they touch views. On failure only the loading
     * indicator is dismissed, so whatever tabs or empty state were shown before stay on screen.
     */
    fun getData(){
        showLoading()
        MyApplication.alarmManager.getFloorsAlarm(userId, token, { response ->
            this.runOnUiThread {
                updateView(response)
            }
        }, { _ ->
            this.runOnUiThread {
                dismissLoading()
            }
        })
    }


    private inner class ViewPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {

            return mFloorAlarmFragmentList[position]
        }

        override fun getCount(): Int {
            return mFloorAlarmFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mTitleList[position]
        }

        // Forces pages to be rebuilt on notifyDataSetChanged
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }


    /**
     * For each floor, counts the devices whose lastUnhandled is non-null across all of its rooms.
     * For example, rooms with 2 and 0 such devices sum to 2, so that floor gets a tab, while a
     * floor summing to 0 gets none. A floor id missing from floorIdToName gets an empty title.
     */
    fun updateView(floorAlarms: AlarmFloorData){
        mTitleList.clear()
        mFloorAlarmFragmentList.clear()

        var hasAlarm = 0
        floorAlarms.alarms.forEach { floorAlarm ->
            var unHandledNum = 0
            floorAlarm.rooms.forEach { room ->
                unHandledNum += room.devices.filter { device -> device.lastUnhandled != null }.toMutableList().size
            }
            if (unHandledNum > 0){
                hasAlarm++
                val floor = MyApplication.homeManager.floorIdToName[floorAlarm._id]?:""
                mTitleList.add(floor)
                val deviceAlarmListFragment = DeviceAlarmListFragment()
                deviceAlarmListFragment.setData(floor, floorAlarm.rooms)
                mFloorAlarmFragmentList.add(deviceAlarmListFragment)
            }

        }

        // hasAlarm counts the floors that received a tab, so it equals the size of both lists. The
        // adapter is notified only when at least one tab exists.
        if (hasAlarm > 0){
            setView(false)
            mPagerAdapter.notifyDataSetChanged()
        }else {
            setView(true)
        }

        dismissLoading()
    }

    /**
     * True shows the empty layout and hides the tabs and pager, and false does the reverse.
     */
    private fun setView(_empty: Boolean){
        if (_empty){
            mLlEmpty.visibility = View.VISIBLE
            mTabLayout.visibility = View.GONE
            mViewpager.visibility = View.GONE
        }else {
            mLlEmpty.visibility = View.GONE
            mTabLayout.visibility = View.VISIBLE
            mViewpager.visibility = View.VISIBLE
        }
    }


    /**
     * Delivered on the main thread, so it may touch views directly. Only the
     * all_device_alarm_update message is handled, and a non-null value is cast to AlarmFloorData
     * before the tabs are rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        if (messageWrap.message == "all_device_alarm_update") {
            Log.e("aaaaaaaaa", "aaaaaaaa")
            if (messageWrap.value != null){
                updateView(messageWrap.value as AlarmFloorData)
            }
        }
    }
}
