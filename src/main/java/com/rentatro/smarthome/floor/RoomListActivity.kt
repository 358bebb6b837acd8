/*
 * Lists rooms as swipeable tabs, one RoomFragment per room, in one of two modes picked by the
 * "type" extra. MY_ROOM shows the home's own room list, offers an edit menu and rebuilds every
 * page when the edit screen returns OK. ROOM shows the rooms of one floor that have devices and
 * are not device rooms, opening on the tab given by "position". Titles and fragments are kept in
 * two lists filled in the same order, and the inner pager adapter reads both by index, so they
 * must stay the same length. onCreate settles the mode, floor and start tab before setView builds
 * the pages.
 */
package com.rentatro.smarthome.floor

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.floorlist.Floor

/**
 * Values of the "type" extra that select the mode; any other value leaves the pager with no
 * adapter and no pages.
 */
const val MY_ROOM = "my_room"
const val ROOM = "room"
class RoomListActivity : BaseActivity() {
    private lateinit var mAdapter: ViewPagerAdapter
    /**
     * Page titles, indexed in step with mRoomFragmentList.
     */
    private var mTitleList = mutableListOf<String>()
    private var mRoomFragmentList = mutableListOf<RoomFragment>()
    private lateinit var mType: String
    private var mCurrentFloor: Floor? = null
    /**
     * Index of the tab shown first, from the "position" extra, 0 when absent.
     */
    private var mCurrentTab = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, the rest of setup is skipped and no layout is set.
        SingleInstanceActivity.register(this) ?: return
        setContentView(R.layout.activity_room_list)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        // The caller must pass "type"; without it the !! throws.
        mType = intent.getStringExtra("type")!!
        mCurrentTab = intent.getIntExtra("position", 0)
        if (mType == MY_ROOM) {
            setLightToolBar(getString(R.string.my_room), true)
            // The edit listener is wired only in MY_ROOM mode, matching the menu inflated in
            // onCreateOptionsMenu.
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        } else if (mType == ROOM) {
            if (intent.hasExtra("floorId")) {
                val floorId = intent.getIntExtra("floorId", 0)
                // The floor is found by floorIndex; with no match mCurrentFloor stays null, the
                // title is empty and setView adds no pages.
                val floor = MyApplication.homeManager.floorList.find { it.floorIndex == floorId}
                mCurrentFloor = floor
                // mCurrentTab indexes the rooms that get a tab (see setView), as the floor plan counts them.
                val room = mCurrentFloor?.rooms?.filter { it.devices.size > 0 && it.isDeviceRoom != true }?.get(mCurrentTab)
                setLightToolBar(room?.name ?: "", true)
                val tabLayout = findViewById<TabLayout>(R.id.tabLayoutRoom)
                // Tabs scroll sideways in floor mode rather than being sized to fit the screen.
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            }
        }
        setView()
    }

    private fun setView() {
        if (mType == MY_ROOM) {
            // Every room in myRoomList gets a page; its title comes from roomIdToRoom and is empty
            // when the id is unknown there.
            MyApplication.homeManager.myRoomList.forEach {
                val room = MyApplication.homeManager.roomIdToRoom[it._id]
                mTitleList.add(room?.name ?: "")
                val fragment = RoomFragment.newInstance(it._id)
                mRoomFragmentList.add(fragment)
            }
            mAdapter = ViewPagerAdapter(supportFragmentManager)
            findViewById<ViewPager>(R.id.viewpagerRoom).adapter = mAdapter
            findViewById<TabLayout>(R.id.tabLayoutRoom).setupWithViewPager(
                findViewById<ViewPager>(
                    R.id.viewpagerRoom
                )
            )
            // currentItem is set after the adapter is attached, so the pager opens on the
            // requested tab.
            findViewById<ViewPager>(R.id.viewpagerRoom).currentItem = mCurrentTab
            // The result is set at once, so in MY_ROOM mode whichever screen started this one for
            // a result receives RESULT_OK on return.
            setResult(RESULT_OK)
        } else if (mType == ROOM) {
            mCurrentFloor?.rooms?.forEach {
              // Same filter as in onCreate, so tab indices line up with the title chosen there;
              // e.g. rooms A (2 devices), B (no devices), C (device room), D (1 device) give tabs
              // A and D, and position 1 opens D.
              if (it.devices.size > 0 && it.isDeviceRoom != true) {
                  val room = MyApplication.homeManager.roomIdToRoom[it._id]
                  mTitleList.add(room?.name ?: "")
                  val fragment = RoomFragment.newInstance(it._id)
                  mRoomFragmentList.add(fragment)
              }
            }
            mAdapter = ViewPagerAdapter(supportFragmentManager)
            findViewById<ViewPager>(R.id.viewpagerRoom).adapter = mAdapter
            findViewById<TabLayout>(R.id.tabLayoutRoom)
                .setupWithViewPager(findViewById<ViewPager>(R.id.viewpagerRoom))
            findViewById<ViewPager>(R.id.viewpagerRoom).currentItem = mCurrentTab
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (mType == MY_ROOM) {
            menuInflater.inflate(R.menu.floor_room_edit, menu)
        }
        // The edit menu exists only in MY_ROOM mode.
        return super.onCreateOptionsMenu(menu)
    }

    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener {
        when (it.itemId) {
            R.id.action_edit_room -> {
                val intent = Intent(this, FloorListActivity::class.java)
                intent.putExtra("type", "edit_room")
                // Request code 100 is the one onActivityResult checks for.
                startActivityForResult(intent, 100)
            }
            else -> null
        }
        // Returning true marks every menu click as handled.
        true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 100) {
            // Both lists are cleared and refilled together from myRoomList, so titles and
            // fragments keep the same order and length before the adapter redraws.
            mTitleList.clear()
            mRoomFragmentList.clear()
            MyApplication.homeManager.myRoomList.forEach {
                val room = MyApplication.homeManager.roomIdToRoom[it._id]
                mTitleList.add(room?.name ?: "")
                val fragment = RoomFragment.newInstance(it._id)
                mRoomFragmentList.add(fragment)
            }
            mAdapter.notifyDataSetChanged()
        }
    }
   /**
    * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps off-screen pages below RESUMED; only the visible
    * room's fragment is resumed.
    */
   private inner class ViewPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getPageTitle(position: Int): CharSequence {
            return mTitleList[position]
        }

        override fun getCount(): Int {
            return mRoomFragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            return mRoomFragmentList[position]
        }

        // Pages rebuilt after "edit my rooms" are new fragments: they get new ids, and the old pages go.
        override fun getItemId(position: Int) = mRoomFragmentList[position].hashCode().toLong()

        /**
         * Reporting every page as gone makes the pager recheck all pages on notifyDataSetChanged,
         * so with the new ids from getItemId the rebuilt fragments replace the old ones.
         */
        override fun getItemPosition(`object`: Any) = POSITION_NONE

    }
}
