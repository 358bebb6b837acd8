/*
 * Shows a tabbed pager with one page per device type, and a red dot on each tab when a connected
 * device of that type is in alarm. onCreate builds the views from the device list cached in the
 * shared home manager; when that cache is empty it shows a loading state, fetches the list, caches
 * it and then builds. setView rebuilds the titles, the fragments and a map from type to its
 * devices, and both the tab views and OnMqttRecive read that map to set the dots. A second fetch
 * always refreshes the cache but does not rebuild the tabs.
 */
package com.rentatro.smarthome.devicelist

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.ErrorResponse

class DeviceTypeActivity : BaseActivity(), DeviceTypeFragment.OnMqttReciveListener {
    private lateinit var deviceTypeViewModel: DeviceTypeViewModel
    /**
     * Type passed in the "type" extra; setView uses it to choose the first page.
     */
    private var currentTabType: String = ""
    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewpager: ViewPager
    private lateinit var mPagerAdapter: ViewPagerAdapter
    /**
     * -1 means no page has been chosen yet; setView adopts the matching index only while it is
     * negative, and onPageSelected overwrites it.
     */
    private var currentTab = -1
    //按类别分类的设备列表
    private val devicesByType = mutableMapOf<String, MutableList<String>>() // 保存按类别分类的设备列表
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SingleInstanceActivity.register(this) == null) return // 单实例注册失败时不初始化页面
        setContentView(R.layout.activity_device_type)
        // 设置导航栏颜色
        val window = getWindow()
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        setToolBar(getString(R.string.devicelist), true)

        // Callers must pass the "type" extra, because a missing value fails this cast.
        currentTabType = intent.getStringExtra("type") as String
        deviceTypeViewModel = ViewModelProvider(this).get(DeviceTypeViewModel::class.java)
        // Must run before setView, which uses the lateinit pager, adapter and tab layout.
        initTabAndPage()
        if(MyApplication.homeManager.getDeviceList().size>0){
            setView()
        }else{
            showLoading()
            // Both callbacks touch views and the shared cache, so each is posted to the UI thread.
            deviceTypeViewModel.getDevices(mUserId, mToken,{
                runOnUiThread {
                    MyApplication.homeManager.setDeviceList(it)
                    setView()
                    dismissLoading()
                }
            },{
                runOnUiThread {
                    dismissLoading()
                    showNetworkActionError(ErrorResponse(it))
                }
            })
        }
        // 重新拉取设备列表并更新缓存
        deviceTypeViewModel.getDevices(mUserId, mToken,{
            runOnUiThread {
                MyApplication.homeManager.setDeviceList(it)
            }
        },{})
    }
    /**
     * Called from the fragments; it recomputes every tab's dot from devicesByType, and safe calls
     * skip tabs that have no custom view.
     */
    override fun OnMqttRecive() {
        // 遍历所有标签，刷新红点状态
        for (i in mTitleList.indices) {
            val tab = mTabLayout.getTabAt(i) // 获取第 i 个标签
            val iv_tab_icon = tab?.customView?.findViewById<ImageView>(R.id.iv_dot) // 获取标签的红点图标
            // 检查该类别设备的报警状态
            if (checkDeviceTypeAlarm(mTitleList[i])) {
                // 如果有报警，显示红点
                iv_tab_icon?.visibility = View.VISIBLE
            } else {
                // 如果没有报警，隐藏红点
                iv_tab_icon?.visibility = View.GONE
            }
        }
    }
    private fun initTabAndPage() {
        mTabLayout = findViewById(R.id.device_tab_layout)
        mViewpager = findViewById(R.id.device_page)
        mPagerAdapter = ViewPagerAdapter(this, supportFragmentManager)
        mViewpager.adapter = mPagerAdapter
        mTabLayout!!.setupWithViewPager(mViewpager)
        //页面滑动事件
        mViewpager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Remembers the user's page so that a later setView keeps it.
                currentTab = position
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }
    /**
     * Index i here matches fragment i and tab i in order, and a repeated type adds one entry per
     * occurrence.
     */
    var mTitleList = mutableListOf<String>()
    private var mDeviceTypeFragmentList = mutableListOf<Fragment>()
    fun setView() {
        mTitleList.clear()
        mDeviceTypeFragmentList.clear()
        devicesByType.clear() // 清空之前的设备列表
        // 遍历设备列表并分类
        MyApplication.homeManager.getDeviceList().forEachIndexed {
            index, deviceList ->
            if (currentTabType == deviceList.type && currentTab < 0) {
                currentTab = index
            }
            mTitleList.add(deviceList.type)
            // 更新 devicesByType
            val devices = devicesByType.getOrPut(deviceList.type) { mutableListOf() }
            // 收集各楼层、各房间的设备
            deviceList.floors.forEach { floor ->
                floor.rooms.forEach { room ->
                    devices.addAll(room.devices)
                }
            }
            // 更新 devicesByType
            devicesByType[deviceList.type] = devices

            var fragment: DeviceTypeFragment = DeviceTypeFragment.newInstance(deviceList.type)
            fragment.apply {
                // Each fragment gets its type and floors before the pager attaches it.
                updateData(deviceList.type,deviceList.floors)
            }
            mDeviceTypeFragmentList.add(fragment)

        }
        // Because getItemPosition returns POSITION_NONE, every page is dropped and rebuilt with
        // the new fragments.
        mPagerAdapter.notifyDataSetChanged()
        // If no type matched, currentTab stays -1, and ViewPager clamps it to the first page.
        mViewpager.setCurrentItem(currentTab, true)
        //给mTabLayout绑定view
        for (i in mTitleList.indices) {
            mTabLayout.getTabAt(i)?.customView = mPagerAdapter.getTabView(i)
        }
    }
    // 添加一个方法来检查设备类型的报警状态
    fun checkDeviceTypeAlarm(type: String): Boolean {
        // True only if some device of the type is present in deviceMap, has connection 1 and
        // passes checkAlarm; an unknown type or unknown device IDs count as no alarm.
        return devicesByType[type]?.any { deviceId ->
            // 通过 deviceId 获取设备对象，并检查其报警状态
            val device = MyApplication.deviceManager.deviceMap[deviceId]
            device != null && device.connection == 1 && MyApplication.deviceManager.checkAlarm(device)
        } ?: false
    }
    private inner class ViewPagerAdapter(private val context: Context, fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(i: Int): Fragment {
            // Returns the fragments built by setView instead of creating new ones.
            return mDeviceTypeFragmentList[i]
        }

        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        override fun getCount(): Int {
            return mDeviceTypeFragmentList.size
        }

        /**
         * The label comes from deviceType2Name, and the dot's first state follows the same alarm
         * rule that OnMqttRecive applies.
         */
        fun getTabView(i: Int): View {
            val view = LayoutInflater.from(context).inflate(
                R.layout.tab_device_list,
                null
            )
            val tv_tab = view.findViewById<View>(R.id.tv_tab) as TextView
            val iv_dot = view.findViewById<View>(R.id.iv_dot) as ImageView
            tv_tab.text = MyApplication.deviceManager.deviceType2Name[mTitleList[i]]
            if (checkDeviceTypeAlarm(mTitleList[i])) {
                // 如果有报警，显示红点
                iv_dot?.visibility = View.VISIBLE
            } else {
                // 如果没有报警，隐藏红点
                iv_dot?.visibility = View.GONE
            }
            return view
        }
    }
}
