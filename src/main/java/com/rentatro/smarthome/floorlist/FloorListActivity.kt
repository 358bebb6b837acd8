/*
 * Shows each floor as a titled tab whose page is a FloorFragment in a ViewPager. onCreate first
 * wires the pager and adapter in initView. setView then fills the title and fragment lists from
 * the floor list held by MyApplication.homeManager, and when that list is empty it is first
 * fetched through FloorViewModel. The adapter reads those two lists directly, so they must stay
 * the same length and in the same order.
 */
package com.rentatro.smarthome.floorlist

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.floorlist.Floor

class FloorListActivity : BaseActivity() {

    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewpager: ViewPager
    private lateinit var mPagerAdapter: ViewPagerAdapter
    private var mTitleList = mutableListOf<String>()
    private var mFloorFragmentList = mutableListOf<FloorFragment>()
    private var mFloorList = listOf<Floor>()


    private lateinit var floorViewModel: FloorViewModel

    private var mPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When register returns null, onCreate returns before any layout is set, so none of the
        // lateinit views or the view model are initialized.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }

        setContentView(R.layout.activity_floor_list)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        setToolBar(getString(R.string.app_name), true)

        floorViewModel = ViewModelProvider(this).get(FloorViewModel::class.java)

        // This is the tab selected once the pages are built; without the extra the first floor is
        // shown.
        if (intent.hasExtra("position")) {
            mPosition = intent.getIntExtra("position", 0)
        }

        initView()


        // A non-empty cached list builds the tabs at once. Otherwise the list is fetched, stored
        // in homeManager and then shown, and on failure the error is shown and the pager stays
        // empty.
        if(MyApplication.homeManager.getFloorList().size > 0){
            setView()
        }else{
            showLoading()
            floorViewModel.getFloors(
                mUserId, mToken, { response ->
                    dismissLoading()
                    MyApplication.homeManager.setFloorList(response.data.res)
                    setView()
                }, { error ->
                    dismissLoading()
                    showNetworkActionError(error)
                }
            )
        }


        // Refresh the cached floor list in the background
        floorViewModel.getFloors(
            mUserId, mToken, { response ->
                    MyApplication.homeManager.setFloorList(response.data.res)
            }, {

            }
        )

        MyApplication.alarmManager.getFloorsAlarm(
            mUserId, mToken, {

            }, {

            }
        )

    }


    private fun initView() {
        mTabLayout = findViewById(R.id.tab_layout)
        mViewpager = findViewById(R.id.viewpager)

        mPagerAdapter = ViewPagerAdapter(supportFragmentManager)

        mViewpager.adapter = mPagerAdapter
        mTabLayout.setupWithViewPager(mViewpager)
    }

    /**
     * Rebuilds both lists together so that title i belongs to fragment i. The tag is the one
     * FragmentPagerAdapter gives the page at the next index, so for the third floor it looks up
     * "android:switcher:<pager id>:2". This reuses a fragment the FragmentManager already holds
     * and creates one only when none exists.
     */
    fun setView () {
        mTitleList.clear()
        mFloorFragmentList.clear()
        mFloorList = MyApplication.homeManager.getFloorList()
        mFloorList.forEach{
            mTitleList.add(it.name)
            val fragment = supportFragmentManager.findFragmentByTag(
                "android:switcher:${mViewpager.id}:${mFloorFragmentList.size}"
            ) as? FloorFragment ?: FloorFragment()
            fragment.updateData(it)
            mFloorFragmentList.add(fragment)
        }
        mPagerAdapter.notifyDataSetChanged()
        mViewpager.currentItem = mPosition
    }

    /**
     * Serves the prebuilt fragments and titles by index; with
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed.
     */
    private inner class ViewPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getPageTitle(position: Int): CharSequence? = mTitleList[position]
        override fun getCount(): Int = mFloorFragmentList.size
        override fun getItem(position: Int): Fragment = mFloorFragmentList[position]
    }

}
