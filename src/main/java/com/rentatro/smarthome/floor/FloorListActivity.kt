/*
 * Shows the home's floors as swipeable pages, with one tab per floor and one FloorFragment per
 * page, built from the floor list cached on MyApplication.homeManager. onCreate sets up the
 * toolbar and reads the "type" and "position" extras. It then wires the pager through initView and
 * fills it through setView, either from the cache or after fetching the floors. In "edit_room"
 * mode, tabs are highlighted for floors found in myRoomList, and the toolbar's complete action
 * calls editMyRoom, finishing with RESULT_OK on success. setView depends on mPagerAdapter, so
 * initView must run before it.
 */
package com.rentatro.smarthome.floor

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.floorlist.Floor
import kotlinx.android.synthetic.main.activity_floor_list.*

class FloorListActivity: BaseActivity() {

    // Created in initView and used by setView, so setView must not run before initView.
    private lateinit var mPagerAdapter: FloorListActivity.ViewPagerAdapter

    private lateinit var floorViewModel: FloorListViewModel

    // Kept index-aligned with mFloorFragmentList, because setView fills both in one loop and
    // getTabView reads titles by the pager position.
    private var mTitleList = mutableListOf<FloorTitle>()

    private var mFloorFragmentList = mutableListOf<FloorFragment>()

    private var mFloorList = listOf<Floor>()

    // Either "edit_room" or null. Each FloorFragment receives it, and it also gates the menu, the
    // tab highlighting and the menu click listener.
    private var mType: String? = null

    // Page to open first, taken from the "position" extra (default 0) and applied in setView after
    // the adapter refresh.
    private var mPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null result ends onCreate before the layout is set, so none of the views, the view
        // model or the pager are initialised.
        if (SingleInstanceActivity.register(this) == null) { return }

        setContentView(R.layout.activity_floor_list)

        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()

        // home data
        val homeData = MyApplication.homeManager.homeData
        val address: String? = homeData?.home?.address?.name
        // With no home or address, the toolbar title is an empty string.
        setLightToolBar(address ?: "", true)

        floorViewModel = ViewModelProvider(this).get(FloorListViewModel::class.java)

        val tvTipMaxRoom = findViewById<TextView>(R.id.tv_tip_max_room)

        if (intent.hasExtra("type") && intent.getStringExtra("type") == "edit_room") {
            mType = "edit_room"
            tvTipMaxRoom.text = getString(R.string.max_my_room, 3)
            tvTipMaxRoom.visibility = View.VISIBLE

            // The click listener is attached only in edit mode, which matches the menu being
            // inflated only in that mode.
            mToolbar.setOnMenuItemClickListener (onMenuItemClickListener)
        } else {
            tvTipMaxRoom.visibility = View.GONE
        }

        if (intent.hasExtra("position")) {
            mPosition = intent.getIntExtra("position", 0)
        }

        initView()

        // setView
        if (MyApplication.homeManager.floorList.size > 0) {
            setView()
        } else {
            // 获取楼层列表
            showLoading()
            floorViewModel.getFloors({
                dismissLoading()
                MyApplication.homeManager.floorList = it.data.res
                setView()
            }, {
                dismissLoading()
                showNetworkActionError(it)
            })
        }

        floorViewModel.getFloors({

        }, {

        })

        // 获取未处理报警
        MyApplication.alarmManager.getUnhandledAlarm(
            null,
            mUserId,
            mToken,
            successBlock = {
            },
            errorBlock = {
            }
        )
    }

    private fun initView() {
        mPagerAdapter = ViewPagerAdapter(this, supportFragmentManager)

        viewpagerFloor.adapter = mPagerAdapter

        tabLayoutFloor.setupWithViewPager(viewpagerFloor)

        viewpagerFloor.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // For each tab that has a custom view, the icon and name are activated when myRoomList
            // holds an entry whose floorId equals the floor's floorIndex as a string. For example,
            // floorIndex 2 matches floorId "2".
            override fun onPageSelected(position: Int) {
                if (mType == "edit_room") {
                    for (i in mFloorFragmentList.indices) {
                        val tabAt = tabLayoutFloor.getTabAt(i)
                        val tabView = tabAt?.customView
                        if (tabView != null) {
                            val tvFloorName = tabView.findViewById<TextView>(R.id.tv_floor_name)
                            val ivFloor = tabView.findViewById<ImageView>(R.id.iv_floor)

                            val floorData = mFloorFragmentList[i].floorData
                            val saved = MyApplication.homeManager.myRoomList.find {
                                it.floorId == floorData?.floorIndex.toString()
                            }
                            if (saved != null) {
                                ivFloor.isActivated = true
                                tvFloorName.isActivated = true
                            } else {
                                ivFloor.isActivated = false
                                tvFloorName.isActivated = false
                            }
                        }
                    }
                }
            }
        })
    }

    // Rebuilds both lists from the cache on each call, so repeated calls do not duplicate pages.
    fun setView() {
        mTitleList.clear()
        mFloorFragmentList.clear()
        mFloorList = MyApplication.homeManager.floorList
        // Keeps every floor page alive; for example, 4 floors give a limit of 4, so swiping never
        // destroys a floor's fragment.
        viewpagerFloor.offscreenPageLimit = mFloorList.size
        for (floor in mFloorList) {
            mTitleList.add(FloorTitle(name = floor.name, icon = floor.icon))
            val fragment = FloorFragment.newInstance(mType, floor)
            mFloorFragmentList.add(fragment)
        }
        // TabLayout, linked through setupWithViewPager, rebuilds its tabs when the adapter
        // changes. The custom tab views are therefore set only after this call; set earlier, they
        // would be replaced by plain tabs.
        mPagerAdapter.notifyDataSetChanged()

        viewpagerFloor.currentItem = mPosition

        for (i in mFloorFragmentList.indices) {
            tabLayoutFloor.getTabAt(i)?.customView = mPagerAdapter.getTabView(i)
        }
    }

    // The complete item exists only in edit mode.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (mType == "edit_room") {
            menuInflater.inflate(R.menu.scene_complete, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        when (item.itemId) {
            R.id.action_scene_complete -> {
                showLoading()
                floorViewModel.editMyRoom(
                    userId = mUserId,
                    token = mToken,
                    successCallback = {
                        dismissLoading()
                        setResult(Activity.RESULT_OK)
                        finish()
                    },
                    errorCallback = {
                        dismissLoading()
                        showNetworkActionError(it)
                    }
                )
            }
        }
        // Every item click is reported as handled, not only action_scene_complete.
        true
    }

    // With this behaviour, only the visible floor page reaches the resumed state; the other pages
    // are kept at most started.
    private inner class ViewPagerAdapter(private val context: Context, fm: FragmentManager): FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return mFloorFragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            // Returns the pre-built instances from setView rather than creating new fragments.
            return mFloorFragmentList[position]
        }

        /**
         * Builds a detached tab view from tab_floor using the title at the same index. Glide loads
         * the icon URL into it and falls back to img_floor_default when the load fails.
         */
        fun getTabView(position: Int): View {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.tab_floor, null)
            val tvFloorName = view.findViewById<TextView>(R.id.tv_floor_name)
            val ivFloor = view.findViewById<ImageView>(R.id.iv_floor)
            tvFloorName.text = mTitleList[position].name
            val url = MyApplication.homeManager.getImageUrl(mTitleList[position].icon)
            Glide.with(context)
                .load(url)
                .error(R.drawable.img_floor_default)
                .into(ivFloor)
            return view
        }
    }

}
