/*
 * Runs the home tab: a toolbar with a message badge, a banner, weather and user greeting, a
 * security shortcut, a two-page pager for recent operations and rooms, a home switcher and a
 * connection-error strip. onCreateView builds the toolbar and menu, then onActivityCreated starts
 * each section, usually by observing a HomeViewModel or Main3ViewModel LiveData before asking it
 * to load. Connection and alarm changes arrive as EventBus MessageWrap strings between onAttach
 * and onDetach. The host activity must be a Main3Activity, which is also the BaseActivity the
 * toolbar setup and home and user ids come from.
 */
package com.rentatro.smarthome.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.luck.picture.lib.tools.ScreenUtils
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.home.BannerImage
import com.rentatro.smarthome.beans.home.HomeData
import com.rentatro.smarthome.beans.home.User
import com.rentatro.smarthome.beans.homes.HomesRes
import com.rentatro.smarthome.beans.homes.SwitchHomes
import com.rentatro.smarthome.beans.weather.WeatherData
import com.rentatro.smarthome.customview.MyViewPager
import com.rentatro.smarthome.data.Response
import com.rentatro.smarthome.floor.FloorListActivity
import com.rentatro.smarthome.message.MessageActivity
import com.rentatro.smarthome.safe.SecurityActivity
import com.rentatro.smarthome.ui.Main3Activity
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import q.rorbin.badgeview.DisplayUtil
import q.rorbin.badgeview.QBadgeView

class HomeFragment : Fragment() {
    /**
     * 这里必须要求要用lateinit关键字，因为我后面要使用的时候还未初始化，所以用lateinit
     */
    lateinit var homeViewModel: HomeViewModel
    /**
     * The banner shows one local drawable; nothing in this class replaces this list.
     */
    private val bannerImages: List<BannerImage> = listOf(BannerImage(R.drawable.img_banner))
    /**
     * Only 0 and 1 have an effect in setTabView; any other value leaves the tabs and pager as they
     * are.
     */
    private var selectTab = 0  // 0 : 最近操作  1:我的房间
    private lateinit var adapter: ViewPagerAdapter
    /**
     * Nullable because EventBus is registered in onAttach, so an "alarm_unread" event can reach
     * setHomeBadge before initMenu has built the badge.
     */
    private var badge: QBadgeView? = null

    private lateinit var toolbar: Toolbar
    private lateinit var tvTitle: TextView

    companion object {
        /**
         * Takes no arguments and sets no Bundle, so the fragment restores no state of its own.
         */
        @JvmStatic
        fun newInstance(): HomeFragment {
            return HomeFragment()

        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        // Scoped to this fragment, so the ViewModel outlives view re-creation but not the fragment
        // itself.
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        tvTitle = view.findViewById(R.id.tv_title)
        (activity as BaseActivity).setToolBarForFragment(toolbar, tvTitle, "", R.color.transparent, false)
        // Top padding equal to the status bar height pushes the toolbar content below the status
        // bar; onResume applies it again.
        toolbar.setPadding(0, ScreenUtils.getStatusBarHeight(requireContext()), 0, 0)
        setHasOptionsMenu(true)
        initMenu()
        return view
    }

    override fun onResume() {
        super.onResume()
        toolbar.setPadding(0, ScreenUtils.getStatusBarHeight(requireContext()), 0, 0)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered from attach to detach, which is longer than the view lives, so
        // onMqttMsgReceive must check for a view first.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The menu is inflated straight onto the toolbar; its item uses a custom action view, so
     * clicks are handled by that view's listener and not by onOptionsItemSelected.
     */
    private fun initMenu() {
        toolbar.inflateMenu(R.menu.home_msg)
        val menuMsg: MenuItem? = toolbar.menu.findItem(R.id.action_msg)
        menuMsg?.setActionView(R.layout.home_msg)
        menuMsg?.actionView?.setOnClickListener {
            val intent = Intent(requireContext(), MessageActivity::class.java)
            startActivity(intent)
        }
        badge = QBadgeView(requireContext())
        // The badge attaches to the message icon inside the action view; if the menu item or icon
        // is missing, the target is null.
        badge?.bindTarget(menuMsg?.actionView?.findViewById<ImageView>(R.id.iv_message))
        setHomeBadge()
    }


    /**
     * Setup runs here because every section looks up views through requireView(), which needs
     * onCreateView to have returned; setTabView runs before setViewPager, so its first
     * setCurrentItem call happens before the pager has an adapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getHomeData()
        initBanner()
        initWeatherAndUser()
        requireView().findViewById<TextView>(R.id.tvEnterFloor).setOnClickListener {
            startActivity(Intent(requireContext(), FloorListActivity::class.java))
        }
        initSafe()
        setTabView()
        setViewPager()
        requireView().findViewById<TextView>(R.id.tvRecentOperate).setOnClickListener {
            selectTab = 0
            setTabView()
        }
        requireView().findViewById<TextView>(R.id.tvMyRoom).setOnClickListener {
            selectTab = 1
            setTabView()
        }
        setMultiSmartOrProjectView()
        requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).setOnClickListener {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun getHomeData() {
        // Observed with viewLifecycleOwner so the observer is dropped with the view and cannot
        // touch a destroyed layout.
        homeViewModel.homeDataData.observe(viewLifecycleOwner, object : Observer<Response<HomeData>> {
            override fun onChanged(response: Response<HomeData>?) {
                response?.data?.apply {
                    tvTitle.text = home?.address?.name
                    // String templates print a null state or city as the text null, so a home with
                    // no city shows "<state> null".
                    requireView().findViewById<TextView>(R.id.tvAddress).text =
                            "${home?.address?.state} ${home?.address?.city}"
                }

            }

        })
        // The load is requested after the observer is attached, so the first result is not missed.
        homeViewModel.getHomeData()
    }


    private fun initSafe() {
        homeViewModel.deviceTypeMapData.observe(viewLifecycleOwner, object : Observer<Map<String, List<String>?>> {
            override fun onChanged(map: Map<String, List<String>?>) {
                // The entry shows if any of the "security", "lock" or "camera" lists has an item,
                // checked in that order; a missing or null list counts as 0. Example: {"security":
                // [], "lock": ["x"]} shows it, and all three empty or absent hides it.
                val gatewayList = map.get("security")
                if ((gatewayList?.size ?: 0) > 0) {
                    requireView().findViewById<TextView>(R.id.tvEnterSecurity).visibility = View.VISIBLE
                } else {
                    val LockList = map.get("lock")
                    if ((LockList?.size ?: 0) > 0) {
                        requireView().findViewById<TextView>(R.id.tvEnterSecurity).visibility = View.VISIBLE
                    } else {
                        val cameraList = map.get("camera")
                        if ((cameraList?.size ?: 0) > 0) {
                            requireView().findViewById<TextView>(R.id.tvEnterSecurity).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.tvEnterSecurity).visibility = View.GONE
                        }
                    }
                }
            }
        })
        requireView().findViewById<TextView>(R.id.tvEnterSecurity).setOnClickListener {
            startActivity(Intent(requireContext(), SecurityActivity::class.java))
        }
    }


    private fun initBanner() {
        val mAdapter = BannerImageAdapter(bannerImages)
        // The lifecycle observer lets the Banner follow this fragment's lifecycle.
        requireView().findViewById<Banner<BannerImage, BannerImageAdapter>>(R.id.banner).addBannerLifecycleObserver(this)//添加生命周期观察者
        requireView().findViewById<Banner<BannerImage, BannerImageAdapter>>(R.id.banner).setIndicator(CircleIndicator(requireContext()))
        requireView().findViewById<Banner<BannerImage, BannerImageAdapter>>(R.id.banner).setAdapter(mAdapter)
    }


    private fun initWeatherAndUser() {
        homeViewModel.weatherData.observe(viewLifecycleOwner, Observer<WeatherData> { data ->
            requireView().findViewById<TextView>(R.id.tvTemp).text = getString(R.string.temp_template_unit, data?.temperature)
            requireView().findViewById<TextView>(R.id.tvAirQuality).text = getString(R.string.air_quality, data?.qlty)
        })
        // Weather is fetched for the current mHomeId of the host BaseActivity; the observers use
        // data?. and user?., so a null value is passed on to the format strings without a crash.
        homeViewModel.getWeather((requireActivity() as BaseActivity).mHomeId)
        homeViewModel.userInfoData.observe(viewLifecycleOwner, Observer<User> { user ->
            requireView().findViewById<TextView>(R.id.tvUserName).text =
                    getString(R.string.home_user_name, user?.displayName)
        })
        homeViewModel.getProfile()
    }

    /**
     * The selected tab gets isSelected true and 16sp text, the other 13sp, and the pager moves to
     * the same index, so tab index and page index must stay equal.
     */
    private fun setTabView() {
        if (selectTab == 0) {
            requireView().findViewById<TextView>(R.id.tvRecentOperate).isSelected = true
            requireView().findViewById<TextView>(R.id.tvMyRoom).isSelected = false
            requireView().findViewById<TextView>(R.id.tvRecentOperate).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            requireView().findViewById<TextView>(R.id.tvMyRoom).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            requireView().findViewById<MyViewPager>(R.id.viewpagerHome).setCurrentItem(0)
        } else if (selectTab == 1) {
            requireView().findViewById<TextView>(R.id.tvRecentOperate).isSelected = false
            requireView().findViewById<TextView>(R.id.tvMyRoom).isSelected = true
            requireView().findViewById<TextView>(R.id.tvRecentOperate).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            requireView().findViewById<TextView>(R.id.tvMyRoom).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            requireView().findViewById<MyViewPager>(R.id.viewpagerHome).setCurrentItem(1)
        }
    }

    private fun setViewPager() {
        // childFragmentManager ties the page fragments to this fragment, not to the activity.
        adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(RecentOperateFragment.newInstance(), 0)
        adapter.addFragment(MyRoomFragment.newInstance(), 1)
        // With a limit of 2 and only two pages, both pages stay alive when switching tabs.
        requireView().findViewById<MyViewPager>(R.id.viewpagerHome).setOffscreenPageLimit(2);
        requireView().findViewById<MyViewPager>(R.id.viewpagerHome).adapter = adapter
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT makes only the visible page reach RESUMED; the other
     * page stays at most STARTED.
     */
    private inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        val mFragmentList = mutableListOf<Fragment>()

        override fun getCount(): Int = mFragmentList.size

        override fun getItem(position: Int): Fragment = mFragmentList[position]

        /**
         * Inserts at the given index, so pages must be added in rising order from 0; an index
         * above the current size throws IndexOutOfBoundsException.
         */
        fun addFragment(fragment: Fragment, position: Int) {
            mFragmentList.add(position, fragment)
        }
    }


    /**
     * Reads the ViewModel owned by Main3Activity, so the home list is shared with the activity and
     * the cast fails in any other host.
     */
    private fun setMultiSmartOrProjectView() {
        (requireActivity() as Main3Activity).main3ViewModel.homesDataData
                .observe(viewLifecycleOwner, object : Observer<HomesRes> {
                    override fun onChanged(res: HomesRes) {
                        // With one or more entries the title gets an arrow drawable with 7dp
                        // padding and becomes a switcher; with none the drawable is removed.
                        if ((res.homes?.size ?: 0) > 0) {
                            requireView().findViewById<TextView>(R.id.tv_title).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.shangjiantou, 0)
                            requireView().findViewById<TextView>(R.id.tv_title).compoundDrawablePadding = DisplayUtil.dp2px(requireContext(), 7f);
                            val list = ArrayList<SwitchHomes>()
                            res.homes?.forEach {
                                // Accepted homes are keyed by homeId and named after their
                                // address; otherwise an entry with a project is keyed by project
                                // id. Example: [accepted home, unaccepted with project, unaccepted
                                // without project] gives 2 items, and the third is skipped.
                                if (it.accepted == true && it.home != null) {
                                    val switchHome = SwitchHomes(it.home.address.name, it.home.homeId, null, "homeId")
                                    list.add(switchHome)
                                } else if (it.project != null) {
                                    val switchProject = SwitchHomes(it.project.name, null, it.project.id, "projectId")
                                    list.add(switchProject)
                                }
                            }
                            // Each emission sets a new listener that holds that emission's list,
                            // so the switcher always shows the latest result.
                            requireView().findViewById<TextView>(R.id.tv_title).setOnClickListener {
                                if (res.homes != null) {
                                    (requireActivity() as Main3Activity).showSwitchHomes(list)
                                }
                            }
                        } else {
                            // Only the drawable is cleared; a listener set by an earlier non-empty
                            // result stays on the title.
                            requireView().findViewById<TextView>(R.id.tv_title).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        }
                    }

                })
        (requireActivity() as Main3Activity).main3ViewModel.getSmartAndProject()
    }

    /**
     * Shows the badge as on or off instead of a count; if unReadData is null the badge is left as
     * it was.
     */
    private fun setHomeBadge() {
        if (badge == null) return
        MyApplication.alarmManager.unReadData?.apply {
            // Adds every unread counter. Example: 2 alarm and 1 lock unread give 3, which is above
            // 0, so the badge shows.
            val countAlarm = alarmUnreadNum + infraUnreadNum + lockUnreadNum + airQuality +
                    setProt + __cleanFilter_air_cond + __cleanFilter_fresh_air + __backFlush +
                    waterReminder + batteryAlarm
            if (countAlarm > 0) {
                // In QBadgeView a negative number draws a plain dot without digits, and 0 hides
                // the badge.
                badge?.setBadgeNumber(-1)
            } else {
                badge?.setBadgeNumber(0)
            }
        }
    }

    /**
     * Runs on the main thread because every branch changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        // Events can come while attached but with no view, for example before onCreateView or
        // after onDestroyView, and requireView() would throw then.
        if (view == null) return
        // Only the network error leaves the strip enabled, so only it opens system Settings on
        // tap; a disabled view does not fire its click listener.
        if (messageWrap.message == "network_not_available") {
            requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).text = getString(R.string.home_network_error)
            requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).setEnabled(true)
        } else if (messageWrap.message == "network_available") {
            // When the network returns, the hub check comes first: hubConnectStatus 0 with
            // mqttConnectStatusForLocalHub 0 or -1 shows the hub error; otherwise
            // mqttConnectStatus 0 shows the MQTT error; otherwise the strip hides.
            if (MyApplication.mqttHelper?.hubConnectStatus == 0 &&
                    (MyApplication.mqttHelper?.mqttConnectStatusForLocalHub == 0 || MyApplication.mqttHelper?.mqttConnectStatusForLocalHub == -1)) {
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).text = getString(R.string.hub_error)
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).setEnabled(false)
            } else if (MyApplication.mqttHelper?.mqttConnectStatus == 0) {
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).text = getString(R.string.MQTT_error)
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).setEnabled(false)
            } else {
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.GONE
            }
        } else if (messageWrap.message == "HUB_CONNECTED") {
            // A hub connect hides the strip at once without checking MQTT state.
            requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.GONE

        } else if (messageWrap.message == "HUB_DISCONNECTED") {
            // Same hub check as for "network_available", but without the MQTT fallback.
            if (MyApplication.mqttHelper?.hubConnectStatus == 0 &&
                    (MyApplication.mqttHelper?.mqttConnectStatusForLocalHub == 0 || MyApplication.mqttHelper?.mqttConnectStatusForLocalHub == -1)) {
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).text = getString(R.string.hub_error)
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).setEnabled(false)
            } else {
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.GONE
            }
        } else if (messageWrap.message == "CONNECTION_SUCCESS" || messageWrap.message == "CONNECTION_COMPLETE") {
            // Both success messages apply only the hub check, so a hub error can stay visible
            // after MQTT connects.
            if (MyApplication.mqttHelper?.hubConnectStatus == 0 &&
                    (MyApplication.mqttHelper?.mqttConnectStatusForLocalHub == 0 || MyApplication.mqttHelper?.mqttConnectStatusForLocalHub == -1)) {
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).text = getString(R.string.hub_error)
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).setEnabled(false)
            } else {
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.GONE
            }
        } else if (messageWrap.message == "CONNECTION_FAILURE") {
            // Only MQTT state is checked here; the hub state is ignored.
            if (MyApplication.mqttHelper?.mqttConnectStatus == 0) {
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).text = getString(R.string.MQTT_error)
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).setEnabled(false)
            } else {
                requireView().findViewById<TextView>(R.id.tvNetOrMQTTError).visibility = View.GONE
            }
        } else if (messageWrap.message == "alarm_unread") {
            setHomeBadge()
        } else if (messageWrap.message == "update_home_user_nickname") {
            // Stays null if there is no user data or no profile, and then is passed as null to the
            // home_user_name string.
            var displayName: String? = null
            MyApplication.meManager.userData?.apply {
                if (profile != null) {
                    displayName = profile?.getDisplayName(_id, (requireActivity() as BaseActivity).mUserId)
                }
            }
            requireView().findViewById<TextView>(R.id.tvUserName).text =
                    getString(R.string.home_user_name, displayName)
        }
    }

}
