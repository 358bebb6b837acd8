/*
 * Lets the user choose devices for a scene, grouped by floor in swipeable tabs, and saves the
 * choice. onCreate fills selectedModeDeviceMap from the scene manager's current list, then loads
 * floor groupings asynchronously and, on the UI thread, builds the tabs and one
 * RoomDevicesFragment per floor. The toolbar's complete action passes the same map back to the
 * scene manager and finishes with RESULT_OK once saving calls back. initTabAndPage must run before
 * setTabPageData, because the latter uses the lateinit pager and adapter.
 */
package com.rentatro.smarthome.scene

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.DeviceCategory
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

class SceneRoomActivity : BaseActivity() {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scene_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for every item, so any toolbar click counts as handled, not just complete; the
     * save callback is wrapped in runOnUiThread because it dismisses loading and finishes the
     * activity.
     */
    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        if (item.itemId == R.id.action_scene_complete) {
            showLoading()
            MyApplication.sceneManager.saveModeDeviceInfoList(selectedModeDeviceMap) {
                runOnUiThread {
                    dismissLoading()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
        true
    }

    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewpager: ViewPager
    private lateinit var mPagerAdapter: ViewPagerAdapter
    var mTitleList: MutableList<String> = ArrayList()
    private var mRoomsFragmentList: MutableList<Fragment> = ArrayList()

    var roomDevices: List<DeviceCategory>? = ArrayList()

    /**
     * Keyed by deviceId, so a duplicate id keeps only the last entry; LinkedHashMap keeps
     * insertion order when the map is saved.
     */
    val selectedModeDeviceMap = LinkedHashMap<String, ModeDeviceInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, onCreate stops here: no layout, toolbar or data load.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_scene_room)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        setToolBar(getString(R.string.scene_edit_room), true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)

        MyApplication.sceneManager.getModeDeviceInfoList().forEach {
            selectedModeDeviceMap[it.deviceId] = it
        }

        showLoading()
        MyApplication.sceneManager.getDeviceCategoryByRoom {
            runOnUiThread {
                dismissLoading()
                roomDevices = it
                initTabAndPage()
                setTabPageData()
            }
        }
    }

    fun initTabAndPage() {
        mTabLayout = findViewById(R.id.device_tab_layout)
        mViewpager = findViewById(R.id.device_page)

        mPagerAdapter = ViewPagerAdapter(this, supportFragmentManager)
        mViewpager.adapter = mPagerAdapter
        mTabLayout.setupWithViewPager(mViewpager)
    }

    /**
     * Keeps the two lists index-aligned, so title i names the floor whose rooms fill fragment i; a
     * null floorName gives an empty tab title, and a null or empty roomDevices gives zero pages.
     */
    fun setTabPageData() {
        mTitleList.clear()
        mRoomsFragmentList.clear()

        roomDevices?.forEach {
            mTitleList.add(it.floorName ?: "")

            val fragment = RoomDevicesFragment.newInstance()
            fragment.updateData(it.rooms)
            mRoomsFragmentList.add(fragment)
        }
        mViewpager.currentItem = 0
        // Together with POSITION_NONE in getItemPosition, this makes the pager drop its current
        // pages and ask getItem again.
        mPagerAdapter.notifyDataSetChanged()
    }

    private inner class ViewPagerAdapter(
            private val context: Context,
            fm: FragmentManager
    ) :
            FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            // Hands out the fragment instances built in setTabPageData rather than creating new
            // ones.
            return mRoomsFragmentList[position]
        }

        override fun getCount(): Int {
            return mRoomsFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mTitleList[position]
        }

        // Makes every page get rebuilt when the data set changes
        override fun getItemPosition(obj: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }
}
