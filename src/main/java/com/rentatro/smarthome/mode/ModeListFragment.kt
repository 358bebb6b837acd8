/*
 * Hosts one mode list for a single runType taken from its arguments and fills it from the parent
 * ModeFragment's view model. Each LiveData emission either hands the list to ModeListAdapter or
 * shows the empty text. A row tap opens ModeEditActivity. The run icon sends a command through
 * MyApplication.mqttHelper, marks the row as running and arms a 20-second timeout on the
 * activity's mBaseHandler. The open/close controls flip mode.enable and submit the edit through
 * editCustomScene. isOperating is set when a run or toggle starts and cleared by updateItemShow,
 * updateComplete or the request callbacks; while it is true, every click is ignored.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.mode.dialog.FailInfoDialog
import com.rentatro.smarthome.mode.dialog.ModeTipDialog
import com.rentatro.smarthome.ui.mode.ModeFragment
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.TimeUtil

private const val RUN_TYPE = "runType"//展示的模式列表的类型

class ModeListFragment : Fragment() {

    /**
     * This is "manual" or "auto"; it stays null when the fragment is created without newInstance,
     * and setView then observes nothing.
     */
    private var runType: String? = null

    private lateinit var mModeListAdapter: ModeListAdapter
    /**
     * The row last run or toggled; updateItemShow applies its display type to this index.
     */
    private var selectIndex = -1
    var isOperating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            runType = it.getString("runType")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mode_list, container, false)
    }

    /**
     * initView calls requireView, so it has to run after onCreateView has created the view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    /**
     * setView runs on every resume and removes earlier observers first, so repeated resumes do not
     * stack duplicate observers.
     */
    override fun onResume() {
        super.onResume()
        setView()
    }

    /**
     * Removing the pending timeout stops it from calling requireContext after the fragment is
     * gone.
     */
    override fun onDestroy() {
        (activity as? BaseActivity)?.mBaseHandler?.removeCallbacks(mShowTimeOutRunnable)
        super.onDestroy()
    }

    fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvModeList).layoutManager = LinearLayoutManager(requireContext())
        val divider = DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_trans_10)!!)
        requireView().findViewById<RecyclerView>(R.id.rvModeList).addItemDecoration(
            divider
        )
        mModeListAdapter = ModeListAdapter(requireContext(), runType)
        mModeListAdapter.setOnItemClickListener(object : ModeListAdapter.OnItemClickListener {
            override fun onItemClick(view: View, modeId: String) {
                // Taps are ignored while a run or toggle is pending.
                if (!isOperating) {
                    MyApplication.modeManager.modeMap[modeId]?.let {
                        // editMode is 2 for the user's own modes and 0 for shared ones; it is
                        // passed through modeManager, while the intent carries only the id.
                        val editMode = if (it.userId == (requireActivity() as BaseActivity).mUserId) {
                            2
                        } else {
                            0
                        }
                        val intent = Intent(requireContext(), ModeEditActivity::class.java)
                        MyApplication.modeManager.editMode = editMode
                        intent.putExtra("modeId", it._id ?: "")
                        // Request code 201 is matched in onActivityResult to refresh the list.
                        startActivityForResult(intent, 201)
                    }
                }
            }
        })
        mModeListAdapter.setOnChildClickListener(object : ModeListAdapter.OnChildClickListener {
            override fun onChildClick(view: View, modeId: String, position: Int) {
                if (!isOperating) {
                    // iv_run acts only in manual mode and the switch views only in auto mode,
                    // matching the controls the adapter makes visible.
                    when (view.id) {
                        R.id.iv_run -> {
                            val mode = MyApplication.modeManager.modeMap[modeId]
                            if (runType == "manual") {
                                runMode(mode, position)
                            }
                        }

                        R.id.iv_error -> {
                            showFailDialog(modeId, position)
                        }

                        R.id.bt_open, R.id.bt_close, R.id.ll_open, R.id.ll_close -> {
                            var mode = MyApplication.modeManager.modeMap[modeId]
                            if (runType == "auto") {
                                enableMode(mode, position)
                            }
                        }
                    }
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvModeList).adapter = mModeListAdapter
    }

    /**
     * The parent fragment must be a ModeFragment or these casts throw; an empty list hides the
     * RecyclerView but leaves the adapter's old data in place.
     */
    fun setView() {
        if (runType == "manual") {
            (parentFragment as ModeFragment).modeViewModel.getManualModeList().removeObservers(viewLifecycleOwner)
            (parentFragment as ModeFragment).modeViewModel.getManualModeList().observe(viewLifecycleOwner, object :
                Observer<List<Mode>> {
                override fun onChanged(list: List<Mode>?) {
                    if (list!!.size > 0) {
                        requireView().findViewById<RecyclerView>(R.id.rvModeList).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvEmptyMode).visibility = View.GONE
                        mModeListAdapter.setData(list)
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.rvModeList).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvEmptyMode).visibility = View.VISIBLE
                    }
                }
            })
        } else if (runType == "auto") {
            (parentFragment as ModeFragment).modeViewModel.getAutoModeList().removeObservers(viewLifecycleOwner)
            (parentFragment as ModeFragment).modeViewModel.getAutoModeList().observe(viewLifecycleOwner, object :
                Observer<List<Mode>> {
                override fun onChanged(list: List<Mode>?) {
                    if (list!!.size > 0) {
                        requireView().findViewById<RecyclerView>(R.id.rvModeList).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvEmptyMode).visibility = View.GONE
                        mModeListAdapter.setData(list)
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.rvModeList).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvEmptyMode).visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    //更新选中mode item的显示状态
    fun updateItemShow(showType: Int) {
        mModeListAdapter.updateItemShow(selectIndex, showType)
        isOperating = false
    }

    fun updateComplete() {
        isOperating = false
    }

    //运行场景
    fun runMode(mode: Mode?, position: Int) {
        if (mode == null) return
        selectIndex = position
        isOperating = true
        mModeListAdapter.updateItemShow(position, 2)
        MyApplication.mqttHelper?.sendModeCommand(mode._id,{
            //发送消息
            (requireActivity() as BaseActivity).mBaseHandler.removeCallbacks(mShowTimeOutRunnable)//移除定时炸弹
            (requireActivity() as BaseActivity).mBaseHandler.postDelayed(mShowTimeOutRunnable, 20 * 1000)//定时操作
        }){
            mModeListAdapter.updateItemShow(position, 1)
            isOperating = false
            (requireActivity() as BaseActivity).dismissLoading()
            Toast.makeText(
                requireContext(),
                it, Toast.LENGTH_SHORT
            ).show()
        }
    }
    /**
     * Runs if no result resets the row first: the selected row goes back to normal and a timeout
     * toast is shown.
     */
    val mShowTimeOutRunnable = object : Runnable{
        override fun run() {
            updateItemShow(1)
            Toast.makeText(requireContext(), "操作超时，稍后再试", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Performs the same reset of the selected row, with no toast.
     */
    val mUpdateItemRunnable = object : Runnable{
        override fun run() {
            updateItemShow( 1)
        }
    }

    /**
     * The Mode from modeMap is flipped in place before any request is made, and a null enable is
     * left as it is. Setting currentMode comes before initModeEditInfo, whose result is what
     * editCustomScene sends.
     */
    private fun enableMode(mode: Mode?, position: Int){
        (requireActivity() as BaseActivity).showLoadingWithTimeOut("编辑${mode?.name}", 20)
        isOperating = true
        selectIndex = position
        mode?.let {
            if (it.enable == true){
                it.enable = false
            }else if (it.enable == false){
                it.enable = true
            }
        }
        MyApplication.modeManager.currentMode = mode
        val modeViewModel = (parentFragment as ModeFragment).modeViewModel
        val modeInfo = MyApplication.modeManager.initModeEditInfo()
        modeViewModel.editCustomScene(modeInfo, (requireActivity() as BaseActivity).mUserId, (requireActivity() as BaseActivity).mToken,{
            // The callback can arrive after the fragment is detached, when requireActivity would
            // throw, so the isAdded check guards it.
            if (isAdded){
                isOperating = false
                (requireActivity() as BaseActivity).dismissLoading()
            }
        })
    }

    private fun showFailDialog(modeId: String, position: Int){
        MyApplication.modeManager.modeMap[modeId]?.let { mode ->
            (requireActivity() as BaseActivity).removeFragmentByTag("failDialog")
            val bundle = Bundle()
            mode.lastRunAck?.let {
                if (it.createdAt != null){
                    //转换为本地时间格式
                    bundle.putString("time", "启动时间：" + TimeUtil.getLocalDateTime(it.createdAt))
                }
            }
            bundle.putString("runType", runType)
            val list = arrayListOf<String>()
            val failedDetails = mode.lastRunAck?.failedDetails
            failedDetails?.let {
                // Each failedDetails key becomes a device-type name, falling back to
                // R.string.miscellaneous. When its map is non-empty, "：" and the floorName +
                // roomName of each entry are appended; two entries give name + "：" + first + "，" +
                // second.
                it.entries.forEach { keyMap ->
                    list.add(MyApplication.application.getString(MyApplication.modeManager.deviceTypeNames[keyMap.key] ?: R.string.miscellaneous) + if (!keyMap.value.isEmpty()){
                        val builder = StringBuilder()
                        builder.append("：")
                        keyMap.value.entries.forEachIndexed { index, entry ->
                            builder.append(entry.value.floorName + entry.value.roomName)
                            // The separator goes only between entries, never after the last one.
                            if (index < keyMap.value.size - 1){
                                builder.append("，")
                            }
                        }
                        builder.toString()
                    }else ""
                    )
                }
            }
            bundle.putStringArrayList("devices", list)
            val ft = FailInfoDialog().apply {
                // Ignoring stores the ack time under the mode id, so the adapter hides this row's
                // error icon; only this row is rebound.
                onIgnore {
                    SPUtils.put(requireContext(), mode._id, mode.lastRunAck?.createdAt!!)
                    mModeListAdapter.notifyItemChanged(position)
                }
                // Retrying reuses the row position captured when the dialog was opened.
                onReStart {
                    runMode(mode, position)
                }
                arguments = bundle
            }
            ft.show(childFragmentManager, "failDialog")
        }
    }

    fun showFailTipDialog(message: AckModeMessage){
        val title = StringBuilder().apply {
            // The title is the mode name found by the payload id, then a space, then resultMsg.
            append(MyApplication.modeManager.modeMap[message.payload?._id]?.name).append(" ").append(message.resultMsg)
        }.toString()
        (requireActivity() as BaseActivity).removeFragmentByTag("modeTipDialog")
        val bundle = Bundle()
        bundle.putString("title", title)
        val ft = ModeTipDialog().apply {
            arguments = bundle
        }
        ft.show(childFragmentManager, "modeTipDialog")
    }

    /**
     * Only a RESULT_OK return for request 201 re-subscribes the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK){
            when(requestCode){
                201 -> {
                    setView()
                }
            }
        }
    }
    companion object {

        /**
         * runType goes into the arguments so it survives fragment recreation, and onCreate reads
         * it back under the same key.
         */
        @JvmStatic
        fun newInstance(runType: String) =
            ModeListFragment().apply {
                arguments = Bundle().apply {
                    putString("runType", runType)
                }
            }
    }
}
