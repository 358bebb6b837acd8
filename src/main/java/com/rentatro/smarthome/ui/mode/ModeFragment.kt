/*
 * Shows the user's modes on two tabs, manual at index 0 and auto at index 1, each backed by a
 * ModeListFragment held in a ViewPager linked to a TabLayout. After the activity is created it
 * builds the pager, observes the ModeViewModel's mode LiveData and requests the list for the
 * activity's mHomeId; each successful response calls setView on both list fragments. The toolbar
 * menu opens the manage and create screens for a result, and those results switch to or refresh a
 * tab. While attached it listens on EventBus for ACK_MODE MQTT replies sent by the current user;
 * each one, handled only while the fragment is in the foreground, updates a list fragment and
 * triggers a new fetch. mModeFragmentList, currentTab and isForeground are shared between the
 * lifecycle callbacks, the menu, the pager listener and the EventBus handler.
 */
package com.rentatro.smarthome.ui.mode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.data.Response
import com.rentatro.smarthome.manager.ModeManager
import com.rentatro.smarthome.mode.ModeEditActivity
import com.rentatro.smarthome.mode.ModeListFragment
import com.rentatro.smarthome.mode.ModeManageActivity
import com.rentatro.smarthome.mode.ModeTitle
import com.rentatro.smarthome.mqtt.MQTTHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModeFragment : Fragment() {
    /**
     * Set true in onResume and false in onStop; ACK messages are ignored while false. It starts
     * true, so messages arriving before the first onResume are handled.
     */
    private var isForeground = true
    private lateinit var mView: View
    lateinit var modeViewModel: ModeViewModel
    /**
     * Index 0 is the manual list and index 1 the auto list. The adapter overwrites entries with
     * the instances the FragmentManager actually attaches, so setView calls reach the fragments on
     * screen.
     */
    private var mModeFragmentList: MutableList<ModeListFragment> = ArrayList()
    /**
     * Updated by the page listener; sent as the "position" extra to the manage screen and used to
     * pick which tab to refresh after a MANAGE result.
     */
    private var currentTab: Int = 0
    private lateinit var mPagerAdapter: ViewPagerAdapter

    /**
     * Order must match mModeFragmentList, because getTabView reads this list by the same tab
     * position.
     */
    private var mTitleList: List<ModeTitle> = mutableListOf(
        ModeTitle(R.string.manual_run, R.drawable.img_mode_manual),
        ModeTitle(R.string.auto_run, R.drawable.img_mode_auto)
    )

    companion object {
        @JvmStatic
        fun newInstance(): ModeFragment {
            return ModeFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the same ViewModel survives view recreation while the
        // fragment lives.
        modeViewModel = ViewModelProvider(this)[ModeViewModel::class.java]
        mView = inflater.inflate(R.layout.fragment_mode, container, false)
        val toolbar = mView.findViewById<Toolbar>(R.id.toolbar)
        val title = mView.findViewById<TextView>(R.id.tv_title)
        (activity as BaseActivity).setToolBarForFragment(
            toolbar,
            title,
            getString(R.string.combined_list_title),
            R.color.white,
            false
        )
        setHasOptionsMenu(true)
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        // Clicks are routed through onMenuItemClickListener, a property that is already
        // initialized when the fragment is constructed.
        toolbar.inflateMenu(R.menu.mode_manage)
        return mView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration lasts from attach to detach, so events can arrive when the fragment is not
        // visible; isForeground gates them in onMqttMsgReceive.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        isForeground = true
    }

    override fun onStop() {
        isForeground = false
        super.onStop()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the view exists, since initView and getModeData both rely on requireView and
        // viewLifecycleOwner.
        initView()
        getModeData()
    }

    private fun initView() {
        // Cleared first so that building the view again keeps exactly two entries instead of
        // appending more.
        mModeFragmentList.clear()
        mModeFragmentList.add(ModeListFragment.newInstance("manual"))
        mModeFragmentList.add(ModeListFragment.newInstance("auto"))
        // childFragmentManager nests the pages inside this fragment.
        mPagerAdapter =
            ViewPagerAdapter(requireContext(), childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.viewpagerMode).adapter = mPagerAdapter
        requireView().findViewById<TabLayout>(R.id.tabLayoutMode)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewpagerMode))
        // Custom tab views are set after setupWithViewPager, which creates the tabs from the
        // adapter and would replace views set earlier.
        for (i in mTitleList.indices) {
            val tab = requireView().findViewById<TabLayout>(R.id.tabLayoutMode).getTabAt(i)
            if (tab != null) {
                tab.customView = mPagerAdapter.getTabView(i)
            }
        }
        requireView().findViewById<ViewPager>(R.id.viewpagerMode)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    // Only the selected page is tracked; scroll callbacks are not needed.
                    currentTab = position
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })

    }

    /**
     * The loading indicator shown here is dismissed by the observer on either an error or data,
     * and the MANAGE result path relies on it as well.
     */
    private fun getModeData() {
        (requireActivity() as BaseActivity).showLoading()
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed.
        modeViewModel.getModesData().observe(viewLifecycleOwner, object : Observer<Response<List<Mode>>> {
            override fun onChanged(response: Response<List<Mode>>) {
                response.error?.let {
                    (requireActivity() as BaseActivity).dismissLoading()
                    (requireActivity() as BaseActivity).showNetworkActionError(it)
                }
                response.data?.let {
                    (requireActivity() as BaseActivity).dismissLoading()
                    for (fragment in mModeFragmentList) {
                        fragment.setView()
                    }
                }
            }
        })
        // The fetch is started after the observer is attached; its result arrives through the
        // LiveData above.
        modeViewModel.getModeList((requireActivity() as BaseActivity).mHomeId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQUEST_ADD comes from the create menu item and MANAGE from the manage item.
        if (resultCode == Activity.RESULT_OK && requestCode == ModeManager.REQUEST_ADD) {
            // If data or the extra is null the comparison is false, so any value other than
            // "manual", missing included, selects the auto tab at index 1.
            if (data?.getStringExtra("createdModeType").equals("manual")) {
                requireView().findViewById<ViewPager>(R.id.viewpagerMode).currentItem = 0
                mModeFragmentList[0].setView()
            } else {
                requireView().findViewById<ViewPager>(R.id.viewpagerMode).currentItem = 1
                mModeFragmentList[1].setView()
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == ModeManager.MANAGE) {
            (requireActivity() as BaseActivity).showLoading()
            // Loading is dismissed by the getModeData observer once the new list arrives.
            modeViewModel.getModeList((requireActivity() as BaseActivity).mHomeId)
            mModeFragmentList[currentTab].setView()
        }
    }

    /**
     * Returns true for every item, so clicks are always reported as handled.
     */
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener =
        Toolbar.OnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_mode_manage -> {
                    val intent = Intent(requireContext(), ModeManageActivity::class.java)
                    intent.putExtra("position", currentTab)
                    startActivityForResult(intent, ModeManager.MANAGE)
                }
                R.id.action_mode_create -> {
                    val intent = Intent(requireContext(), ModeEditActivity::class.java)
                    // editMode is set to 1 on the application's modeManager before
                    // ModeEditActivity is opened.
                    MyApplication.modeManager.editMode = 1
                    startActivityForResult(intent, ModeManager.REQUEST_ADD)
                }
            }
            true
        }

    /**
     * Delivered on the main thread, so the toasts and handler calls below run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        if (messageWrap.message == MQTTHelper.ACK_MODE) {
            // The cast assumes every ACK_MODE message carries an AckModeMessage as its value.
            val ackModeMessage: AckModeMessage = messageWrap.value as AckModeMessage
            if (ackModeMessage.senderId == (requireActivity() as BaseActivity).mUserId) {
                if (isForeground) {
                    val cmd: String? = ackModeMessage.payload?.cmd
                    // "run" replies update the manual list at index 0, while "update" and "del"
                    // replies update the auto list at index 1.
                    val modeFragment: ModeListFragment = mModeFragmentList[0]
                    val modeListFragment: ModeListFragment = mModeFragmentList[1]
                    // A "run" reply cancels the pending timeout. With result "0" the item is shown
                    // with state 3 and the update runnable is removed, then posted again after
                    // 2000 ms, so only one copy is ever pending.
                    if ("run" == cmd) {
                        (requireActivity() as BaseActivity).mBaseHandler.removeCallbacks(
                            modeFragment.mShowTimeOutRunnable
                        )
                        if ("0" == ackModeMessage.result) {
                            modeFragment.updateItemShow(3)
                            (requireActivity() as BaseActivity).mBaseHandler.removeCallbacks(
                                modeFragment.mUpdateItemRunnable
                            )
                            (requireActivity() as BaseActivity).mBaseHandler.postDelayed(
                                modeFragment.mUpdateItemRunnable,
                                2000
                            )
                        } else {
                            // On any other result the item goes back to state 1, the failure
                            // dialog is shown and updateComplete is called.
                            modeFragment.updateItemShow(1)
                            modeFragment.showFailTipDialog(ackModeMessage)
                            modeFragment.updateComplete()
                        }
                    } else if ("update" == cmd || "del" == cmd) {
                        if ("0" == ackModeMessage.result) {
                            if (ackModeMessage.senderId == (requireActivity() as BaseActivity).mUserId) {
                                // A "del" command shows the delete-success toast; "update" shows
                                // the save-success toast.
                                if (cmd == "del") {
                                    Toast.makeText(requireContext(), "删除成功", Toast.LENGTH_SHORT)
                                        .show()
                                } else {
                                    Toast.makeText(requireContext(), "保存成功", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            } else {
                                modeListFragment.showFailTipDialog(ackModeMessage)
                            }
                        } else {
                            modeListFragment.showFailTipDialog(ackModeMessage)
                        }
                        // Called after every update or delete reply, whether it succeeded or
                        // failed.
                        modeListFragment.updateComplete()
                    } else {
                        (requireActivity() as BaseActivity).mBaseHandler.removeCallbacks(
                            modeFragment.mShowTimeOutRunnable
                        )
                        // An unrecognized or null cmd cancels the timeout, resets the item to
                        // state 1 and shows an invalid-command toast.
                        modeFragment.updateItemShow(1)
                        Toast.makeText(requireContext(), "执行失败，无效命令", Toast.LENGTH_SHORT).show()
                    }
                    // Every handled ACK refetches the list, and the getModeData observer then
                    // calls setView on both tabs.
                    modeViewModel.getModeList((requireActivity() as BaseActivity).mHomeId)
                }
            }
        }
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page in the resumed state.
     */
    private inner class ViewPagerAdapter(private val context: Context, fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return mModeFragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            return mModeFragmentList[position]
        }

        /**
         * The superclass may reuse an existing fragment found by its tag instead of calling
         * getItem, so the list entry is replaced to keep it pointing at the live instance.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (fragment is ModeListFragment) {
                mModeFragmentList[position] = fragment
            }
            return fragment
        }

        /**
         * POSITION_NONE makes every page count as removed on notifyDataSetChanged, so pages are
         * instantiated again.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        /**
         * Inflated without a parent; the label and icon come from mTitleList at the same position,
         * e.g. position 1 gives auto_run with img_mode_auto.
         */
        fun getTabView(position: Int): View {
            val inflate = LayoutInflater.from(context).inflate(R.layout.tab_mode, null)
            val tv_name = inflate.findViewById<TextView>(R.id.tv_name)
            val iv_mode = inflate.findViewById<ImageView>(R.id.iv_mode)
            tv_name.text = getString(mTitleList[position].name)
            iv_mode.setImageResource(mTitleList[position].icon)
            return inflate
        }
    }

}
