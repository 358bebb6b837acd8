/*
 * Shows one room's devices as swipeable pages, with one control fragment and one icon tab for each
 * device type that has a page. onCreate builds the pager and tabs, reads the room from the
 * "widget" extra, and then initView fills two parallel lists: fragments and tab titles. The inner
 * adapter reads those lists directly, so they must be filled before notifyDataSetChanged, and
 * custom tab views can only be set after it. mPosition is written by both the tab and page
 * listeners and read by onMqttReport, so a report refreshes only the visible page.
 */
package com.rentatro.smarthome.floorlist

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.device.fragment.DeviceFragment as BaseFragment
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.floorlist.Room
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.customview.MyViewPager
import com.rentatro.smarthome.device.SensorAlarmFragment
import com.rentatro.smarthome.device.fragment.AirCondFragment
import com.rentatro.smarthome.device.fragment.BlubFragment
import com.rentatro.smarthome.device.fragment.CurtainFragment
import com.rentatro.smarthome.device.fragment.DehumidifierFragment
import com.rentatro.smarthome.device.fragment.FloorHeatFragment
import com.rentatro.smarthome.device.fragment.FreshAirFragment
import com.rentatro.smarthome.device.fragment.SpeakerFragment
import com.rentatro.smarthome.mqtt.JJMqttService
import com.rentatro.smarthome.R
import kotlinx.android.synthetic.main.activity_widget.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WidgetActivity : BaseActivity() {

    /**
     * Room taken from the intent; it stays null when the extra is absent, and then the pager has
     * no pages.
     */
    private var mWidget: Room? = null
    /**
     * Index of the visible page, starting at 0, and written by both listeners so it follows
     * whichever side changed.
     */
    private var mPosition: Int = 0
    /**
     * Fragments in page order; entry i pairs with mTitleList[i], and the adapter serves pages
     * straight from this list.
     */
    private var mDeviceFragmentList: MutableList<BaseFragment> = mutableListOf()
    var mTitleList = mutableListOf<String>()
    private lateinit var mPagerAdapter: ViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Layout, pager and EventBus subscription are set up only when register returns non-null.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_widget)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
            // Runs before initView because initView calls notifyDataSetChanged on the lateinit
            // mPagerAdapter, which must already be assigned.
            initTabAndPage()
            if (intent.hasExtra("widget")) {
                mWidget = intent.getParcelableExtra("widget")
                initView()
            }
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initTabAndPage() {
        mPagerAdapter = ViewPagerAdapter(this@WidgetActivity, supportFragmentManager)
        viewpagerWidget.adapter = mPagerAdapter
        // The tab layout builds its tabs from the adapter's pages and rebuilds them when the
        // adapter changes.
        tabLayoutWidget.setupWithViewPager(viewpagerWidget)
        tabLayoutWidget.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Picking a tab records its index and moves the pager to the same page.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                mPosition = tab!!.position
                viewpagerWidget.currentItem = tab.position
            }

        })
        viewpagerWidget.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // A swipe selects the matching tab, so the tabs and the pager stay on the same index.
            override fun onPageSelected(position: Int) {
                mPosition = position
                tabLayoutWidget.getTabAt(position)!!.select()
            }

        })
    }

    private fun initView() {
        // A room without a name gets an empty toolbar title.
        setToolBar(mWidget?.name ?: "", true)
        // Both lists are cleared together so they keep the same length and indexes.
        mTitleList.clear()
        mDeviceFragmentList.clear()
        mWidget?.devices?.let { it ->
            val list = MyApplication.deviceManager.sortDevice(it)
            list?.forEachIndexed { index, device ->
                getFragment(device, index)?.let {
                    mTitleList.add(device.name)
                    it.device = device
                    mDeviceFragmentList.add(it)
                }
            }
        }
        // getItemPosition returns POSITION_NONE, so this notify rebuilds every page and the tabs
        // from the refilled lists.
        mPagerAdapter.notifyDataSetChanged()

        // Custom tab views are applied after the notify, because the notify recreates the tabs and
        // would discard earlier ones.
        mDeviceFragmentList.forEachIndexed { index, baseFragment ->
            tabLayoutWidget.getTabAt(index)?.customView =
                mPagerAdapter.getTabView(index, baseFragment.device!!)
        }
    }

    /**
     * Chooses the fragment for a device type and returns null for any type not listed, which keeps
     * that device out of the pager.
     */
    private fun getFragment(device: Device, index: Int): BaseFragment? {
        val type = device.type
        var fragment: BaseFragment? = null
        when (type) {
            DeviceConfig.Device_Type.AIR_COND.value ->
                fragment = AirCondFragment.newInstance(device._id)
            DeviceConfig.Device_Type.FRESH_AIR.value ->
                fragment = FreshAirFragment.newInstance(device._id)
            DeviceConfig.Device_Type.FLOOR_HEAT.value ->
                fragment = FloorHeatFragment.newInstance(device._id)
            // A sensor gets the alarm page if its gas property has a non-null value, otherwise if
            // its water property does; with neither, no page is made.
            DeviceConfig.Device_Type.ZIGBEE_SENSOR.value -> {
                device.properties?.get(DeviceConfig.Device_Type.SENSOR_GAS.value)?.value?.let {
                    fragment = SensorAlarmFragment.newInstance(device._id)
                } ?: run {
                    device.properties?.get(DeviceConfig.Device_Type.SENSOR_WATER.value)?.value?.let {
                        fragment = SensorAlarmFragment.newInstance(device._id)
                    }
                }
            }
            DeviceConfig.Device_Type.BULB.value ->
                fragment = BlubFragment.newInstance(device._id)
            DeviceConfig.Device_Type.SPEAKER.value ->
                fragment = SpeakerFragment.newInstance(device._id)
            DeviceConfig.Device_Type.CURTAIN.value ->
                fragment = CurtainFragment.newInstance(device._id)
            DeviceConfig.Device_Type.DEHUMIDIFIER.value ->
                fragment = DehumidifierFragment.newInstance(device._id)
        }
        return fragment
    }

    /**
     * Delivered on the main thread. A REPORT refreshes only the visible fragment, and getOrNull
     * returns null instead of throwing when the list is empty or the position is out of range.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {
        if (messageWrap.message == JJMqttService.REPORT) {
            mDeviceFragmentList.getOrNull(mPosition)?.updateViews()
        } else if (messageWrap.message == "msg_arrive") {
            dismissLoading()
        }
    }

    /**
     * An inner class so that it can read the activity's lists. With this behavior only the current
     * fragment reaches the resumed state.
     */
    private inner class ViewPagerAdapter(private val context: Context, fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return mDeviceFragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            // Called only when the fragment manager has no fragment for this position yet.
            return mDeviceFragmentList[position]
        }

        // The fragment manager may hand back an existing fragment instead of calling getItem,
        // so the list is kept pointing at the fragment the pager actually shows.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            // The check compares identity, so an equal but separate instance is still swapped into
            // the list with the device copied over.
            if (fragment is BaseFragment && fragment !== mDeviceFragmentList[position]) {
                fragment.device = mDeviceFragmentList[position].device
                mDeviceFragmentList[position] = fragment
            }
            return fragment
        }

        /**
         * Builds the tab view from the title at the same index, an icon chosen by device type and
         * drawn above the text, and a dot shown only for a gas or water sensor with an unhandled
         * alarm.
         */
        fun getTabView(position: Int, device: Device): View {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.tab, null)
            view.findViewById<TextView>(R.id.tv_tab).text = this@WidgetActivity.mTitleList[position]
            // 0 means no drawable, so a type not listed below shows text only.
            var iconRes = 0
            var showDot = false
            when (device.type) {
                DeviceConfig.Device_Type.AIR_COND.value ->
                    iconRes = R.drawable.room_selector_air_cond
                DeviceConfig.Device_Type.FRESH_AIR.value ->
                    iconRes = R.drawable.room_selector_fresh_air
                DeviceConfig.Device_Type.FLOOR_HEAT.value ->
                    iconRes = R.drawable.room_selector_floor_heat
                // Uses the same gas-then-water order as getFragment, so a sensor's icon matches
                // the page it was given.
                DeviceConfig.Device_Type.ZIGBEE_SENSOR.value -> {
                    device.properties?.get(DeviceConfig.Device_Type.SENSOR_GAS.value)?.value?.let {
                        iconRes = R.drawable.room_selector_gas_sensor
                        showDot =
                            MyApplication.alarmManager.checkLastUnhandledAlarm(device._id)
                    } ?: run {
                        device.properties?.get(DeviceConfig.Device_Type.SENSOR_WATER.value)?.value?.let {
                            iconRes = R.drawable.room_selector_water_sensor
                            showDot =
                                MyApplication.alarmManager.checkLastUnhandledAlarm(device._id)
                        }
                    }
                }
                DeviceConfig.Device_Type.BULB.value ->
                    iconRes = R.drawable.room_selector_light
                DeviceConfig.Device_Type.CURTAIN.value ->
                    iconRes = R.drawable.room_selector_curtain
                DeviceConfig.Device_Type.DEHUMIDIFIER.value ->
                    iconRes = R.drawable.room_selector_dehu
                DeviceConfig.Device_Type.SPEAKER.value ->
                    iconRes = R.drawable.room_selector_speaker
            }
            // The icon takes the top slot, and the other three sides are left empty.
            view.findViewById<TextView>(R.id.tv_tab)
                .setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0)
            if (showDot) {
                view.findViewById<ImageView>(R.id.iv_dot).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.iv_dot).visibility = View.GONE
            }
            return view
        }

        // Forces pages to be rebuilt whenever notifyDataSetChanged is called
        override fun getItemPosition(obj: Any): Int {
            // After initView refills the list, each page is therefore detached and fetched again
            // through instantiateItem.
            return PagerAdapter.POSITION_NONE
        }
    }
}
