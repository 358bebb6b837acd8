/*
 * Lets the user pick devices for a mode, in one of two variants chosen by the "type" intent extra:
 * 313 works with ModeInput entries for run conditions, any other value with ModeDeviceInfo
 * entries. onCreate seeds the matching selection map from MyApplication.modeManager, then loads
 * device categories in the background and builds one SelectDeviceFragment per floor inside a
 * tabbed ViewPager. The toolbar's complete item passes that same map back to modeManager to save,
 * then finishes with RESULT_OK. initTabAndPage must run before setTabPageData, because the pager
 * and adapter are lateinit and only assigned there.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.DeviceCategory
import com.rentatro.smarthome.beans.mode.InputDeviceCategory
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

class SelectDeviceActivity : BaseActivity() {
    lateinit var tvEmpty: TextView
    lateinit var mTabLayout:TabLayout
    lateinit var mViewpager:ViewPager
    private lateinit var mPagerAdapter: ViewPagerAdapter
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.scene_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Both branches follow the same path: show loading, save the selection map, then dismiss
     * loading and finish on the UI thread. The lambda returns true for every item, so any menu
     * click counts as handled even when nothing is saved.
     */
    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        if (item.itemId == R.id.action_scene_complete) {
            if (type== 313){
                showLoading()
                MyApplication.modeManager.saveModeInputOfDeviceState(selectedModeInputMap){
                    runOnUiThread {
                        dismissLoading()
                        if (intent.hasExtra("type")){
                            // This local intent shadows the activity's intent, so the incoming
                            // "type" extra has to be read through getIntent().
                            val intent =  Intent()
                            intent.putExtra("type",getIntent().getIntExtra("type",0))
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }else{
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }
            }else{
                showLoading()
                MyApplication.modeManager.saveModeDeviceInfoList(selectedModeDeviceMap){
                    runOnUiThread {
                        dismissLoading()
                        if (intent.hasExtra("type")){
                            val intent =  Intent()
                            intent.putExtra("type",getIntent().getIntExtra("type",0))
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }else{
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }
            }
        }
        true
    }
    // 313 selects devices for a mode's run condition, anything else selects the mode's devices
    var type =  300

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, setup stops here, before any layout or toolbar exists.
        if ( SingleInstanceActivity.register(this)== null) return
        setContentView(R.layout.activity_combined_select_device)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white);
        setLightStatusBar()
        tvEmpty = findViewById(R.id.tv_empty)
        // With no extra, type falls back to 300 and so takes the device-list branch.
        type = intent.getIntExtra("type",300)
        if (type== 313){
            setLightToolBar(getString(R.string.mode_select_device_for_run_condition),true)
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
            // Entries are keyed by deviceId, so a later input with the same deviceId replaces an
            // earlier one. The linked map keeps first-insertion order.
            MyApplication.modeManager.getModeInputsFilterDeviceState()?.let {
                for (input in it){
                    selectedModeInputMap[input.deviceId] = input
                }
            }
            showLoading()
            // The result is handled inside runOnUiThread because it updates views.
            MyApplication.modeManager.getInputDeviceOfDeviceState { inputResult->
                runOnUiThread {
                    dismissLoading()
                    inputRoomDevices = inputResult
                    // A null or empty result shows the empty text. The isInitialized checks avoid
                    // touching lateinit tab or pager fields that were never assigned.
                    if ((inputRoomDevices?.size?:0) > 0){
                        initTabAndPage()
                        setTabPageData()
                    }else{
                        tvEmpty.visibility = View.VISIBLE
                        if (::mTabLayout.isInitialized) mTabLayout.visibility = View.GONE
                        if (::mViewpager.isInitialized) mViewpager.visibility = View.GONE
                    }
                }
            }
        }else{
            setLightToolBar(getString(R.string.scene_edit_room),true)
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
            // This seeds selectedModeDeviceMap from the current mode devices, keyed by deviceId,
            // so existing choices start out selected.
            MyApplication.modeManager.modeDeviceInfoList.forEach { modeDeviceInfo ->
                selectedModeDeviceMap[modeDeviceInfo.deviceId] = modeDeviceInfo
            }
            showLoading()
            MyApplication.modeManager.filterDevice { deviceResult->
                runOnUiThread {

                    dismissLoading()
                    roomDevices = deviceResult
                    if ((roomDevices?.size?:0) > 0){
                        initTabAndPage()
                        setTabPageData()
                    }else{
                        tvEmpty.visibility = View.VISIBLE
                        if (::mTabLayout.isInitialized) mTabLayout.visibility = View.GONE
                        if (::mViewpager.isInitialized) mViewpager.visibility = View.GONE
                    }
                }
            }
        }
    }
    /**
     * Each call builds a new adapter over mRoomsFragmentList and mTitleList and binds the tabs to
     * the pager. It also swaps the empty text for the tabs and pager.
     */
    fun initTabAndPage(){
        mTabLayout  =   findViewById(R.id.device_tab_layout)
        mViewpager  =   findViewById(R.id.device_page)
        mPagerAdapter = ViewPagerAdapter(this, supportFragmentManager)
        mViewpager.adapter = mPagerAdapter
        mTabLayout.setupWithViewPager(mViewpager)
        tvEmpty.visibility = View.GONE
        mTabLayout.visibility = View.VISIBLE
        mViewpager.visibility = View.VISIBLE
    }
    var mTitleList: MutableList<String> = java.util.ArrayList()
    /**
     * The title and fragment lists are rebuilt in step, so index i of each belongs to the same
     * floor. For example, two floors give two tabs whose titles are their floorName values, with
     * null shown as an empty title.
     */
    fun setTabPageData(){
        mTitleList.clear()
        mRoomsFragmentList.clear()
        if (type== 313){
            inputRoomDevices?.forEach {
                val title = it.floorName  ?: ""
                mTitleList.add(title)
                val fragment =SelectDeviceFragment.newInstance()
                fragment.updateInputData(it.rooms)
                mRoomsFragmentList.add(fragment)
            }
        }else{
            roomDevices?.forEach {
                val title = it.floorName  ?: ""
                mTitleList.add(title)
                val fragment =SelectDeviceFragment.newInstance()
                fragment.updateData(it.rooms)
                mRoomsFragmentList.add(fragment)
            }
        }

        // The pager returns to the first floor before the adapter is told that the data changed.
        mViewpager.currentItem  =  0
        mPagerAdapter.notifyDataSetChanged()
    }

    /**
     * getItemPosition returns POSITION_NONE, so notifyDataSetChanged drops every page and fetches
     * fresh fragments from mRoomsFragmentList. Only the visible fragment is moved to the resumed
     * state.
     */
    private inner class ViewPagerAdapter(private val context: Context, fm: FragmentManager): FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
    {
        override fun getItem(position: Int): Fragment {
            return mRoomsFragmentList[position]
        }

        override fun getCount(): Int {
            return mRoomsFragmentList.size
        }
        override fun getPageTitle(position: Int): CharSequence{
            return mTitleList[position]
        }
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }
    }
    private var mRoomsFragmentList: MutableList<Fragment> = java.util.ArrayList()
    /**
     * This can become null when the loader callback delivers null, which is why it is read with
     * safe calls.
     */
    var inputRoomDevices: List<InputDeviceCategory>? = mutableListOf()
    var roomDevices: List<DeviceCategory>? = mutableListOf()
    /**
     * These maps are what the complete action saves: the first in the 313 variant, the second
     * otherwise.
     */
    val selectedModeInputMap = linkedMapOf<String,ModeInput>()
    val selectedModeDeviceMap = linkedMapOf<String,ModeDeviceInfo>()
}
