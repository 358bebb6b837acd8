/*
 * Shows mode-management fragments for "manual" and "auto" in two ViewPager tabs, and reacts to
 * MQTT mode acknowledgements delivered through EventBus. onCreate builds the view, obtains
 * ModeManageViewModel and registers on EventBus, while onDestroy unregisters. The page listener
 * keeps currentTab up to date. After this user's update or delete is acknowledged while the screen
 * is visible, the mode list is reloaded and only the fragment at currentTab is refreshed. A
 * success shows a toast and sets RESULT_OK, and a failure shows a tip dialog.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.mode.dialog.ModeTipDialog
import com.rentatro.smarthome.mqtt.MQTTHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModeManageActivity : BaseActivity() {
    lateinit var modeManageViewModel: ModeManageViewModel

    /**
     * Titles are matched to mModeFragmentList by index, so both lists must keep the same order and
     * length.
     */
    private var mTitleList = mutableListOf("手动", "自动")
    private var mPagerAdapter: ViewPagerAdapter? = null
    private var mModeFragmentList: MutableList<ModeManageFragment> = ArrayList()
    /**
     * Set by onPageSelected and used to choose which fragment's setView runs after a reload.
     */
    private var currentTab = 0
    /**
     * True from onResume until onStop, so acknowledgements are still handled while the activity is
     * paused but ignored once it is stopped.
     */
    private var isForeground = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, the rest of onCreate does not run: no layout, ViewModel,
        // views or EventBus registration.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_mode_manage)

        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.manage), true)

        modeManageViewModel = ViewModelProvider(this).get(ModeManageViewModel::class.java)
        initView()
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        isForeground = true
        super.onResume()
    }

    override fun onStop() {
        isForeground = false
        super.onStop()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initView() {
        // Index 0 is manual and index 1 is auto, which matches mTitleList and the "position"
        // extra.
        mModeFragmentList.add(ModeManageFragment.newInstance("manual"))
        mModeFragmentList.add(ModeManageFragment.newInstance("auto"))

        mPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewpagerModeManager).adapter = mPagerAdapter
        findViewById<TabLayout>(R.id.tabLayotModeManager).setupWithViewPager(
            findViewById(
                R.id.viewpagerModeManager))

        findViewById<ViewPager>(R.id.viewpagerModeManager).addOnPageChangeListener(
            object :
                ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {

                }

                override fun onPageSelected(position: Int) {
                    currentTab = position
                }
            })

        // The listener is added before this call, so currentTab follows the starting page. For
        // example, a "position" of 1 opens the auto tab and sets currentTab to 1.
        findViewById<ViewPager>(R.id.viewpagerModeManager).setCurrentItem(intent.getIntExtra("position", 0))

    }


    /**
     * Only the visible fragment is moved to RESUMED. The other fragment stays at STARTED.
     */
    private inner class ViewPagerAdapter internal constructor(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getPageTitle(position: Int): CharSequence? {
            return mTitleList[position]
        }

        override fun getCount(): Int {
            return mModeFragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            return mModeFragmentList[position]
        }
    }

    private fun showFailTipDialog(message: AckModeMessage) {
        val modeMap = MyApplication.modeManager.modeMap

        // The mode is looked up by the payload's _id. The dialog title is that mode's name
        // followed by resultMsg.
        val mode = modeMap[message.payload?.`_id`]
        val title = "${mode?.name} ${message.resultMsg}"

        // Uses the same tag as show below, so it is called before each new tip dialog is shown.
        removeFragmentByTag("modeTipDialog")

        val args = Bundle()
        args.putString("title", title)

        val dialog = ModeTipDialog()
        dialog.arguments = args
        dialog.show(supportFragmentManager, "modeTipDialog")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        if (messageWrap.message == MQTTHelper.ACK_MODE) {
            val message = messageWrap.value as AckModeMessage
            // Acknowledgements for other senders, or those arriving after onStop, are ignored.
            if (message.senderId == mUserId && isForeground) {
                val cmd=message.payload?.cmd
                if(cmd=="update" || cmd=="del"){
                    // "0" means success. Any other result, including null, opens the failure
                    // dialog.
                    if (message.result == "0") {
                        val successStr = if (cmd == "del") "删除成功" else "保存成功"
                        Toast.makeText(this, successStr, Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK, Intent())
                    } else {
                        showFailTipDialog(message)
                    }

                    // The list is reloaded after both success and failure. Both callbacks dismiss
                    // the loading indicator.
                    modeManageViewModel.getModeList(mUserId, mToken, mHomeId, {
                        dismissLoading()
                        mModeFragmentList[currentTab].setView()

                    }) {
                        dismissLoading()
                        showNetworkActionError(it)
                    }
                }else{
                    // For any other cmd, only the loading indicator is dismissed and nothing is
                    // reloaded.
                    dismissLoading()
                }
            }
        }
    }

}
