/*
 * Shows recent operation records in a three-column grid and lets the user act on them from the
 * home screen. getData shows a loading state, observes the parent HomeFragment's view model for
 * record lists and then asks it for records. Each delivered list is filtered to records whose id
 * matches a known device or mode, and setView switches between the empty text and the grid.
 * EventBus delivers MessageWrap events from attach to detach: UPDATE_RECORD makes the view model
 * set records and the view redraw, while MQTTHelper.REPORT refreshes rows and dismisses loading.
 * The parent must be a HomeFragment, because every data call casts parentFragment to it.
 */
package com.rentatro.smarthome.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.GridSpacingItemDecoration
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.home.OperateRecord
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.device.DeviceLightActivity
import com.rentatro.smarthome.mqtt.MQTTHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * onMqttMsgReceive compares incoming MessageWrap messages to this text to trigger a record refresh
 * and redraw.
 */
const val UPDATE_RECORD = "update_record"

/**
 * A simple [Fragment] subclass.
 * Use the [RecentOperateFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class RecentOperateFragment : Fragment() {
    /**
     * Replaced on every delivered list; click positions index into it, so it must hold the same
     * list last given to the adapter.
     */
    private var recordList = mutableListOf<OperateRecord>()
    private lateinit var adapter: OperateRecordAdapter
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recent_operate, container, false)
    }

    /**
     * Registration spans attach to detach, not the view's lifetime, so events can arrive while
     * there is no view or adapter yet.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter is created before the listeners and getData; the event handler guards with
        // isInitialized for events that arrive before this point.
        adapter = OperateRecordAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rvRecentOperateList)
            .layoutManager = GridLayoutManager(requireContext(), 3)
        val spacing = resources.getDimensionPixelSize(R.dimen.operate_record_list_space)
        requireView().findViewById<RecyclerView>(R.id.rvRecentOperateList)
            .addItemDecoration(GridSpacingItemDecoration(3, spacing, spacing, false, 0))
        requireView().findViewById<RecyclerView>(R.id.rvRecentOperateList)
            .adapter = adapter
        adapter.setOnItemClickListener(object : OperateRecordAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // -1 marks a click with no usable adapter position, so it is ignored instead of
                // indexing recordList.
                if (position == -1) {
                    return
                }
                // position is in the shown list, which leaves out records of removed devices
                val item = recordList[position]
                // Only device records open a screen, passing recordId as "deviceId"; other record
                // types do nothing on tap.
                if (item.recordType == "device") {
                    val deviceLightIntent = Intent(requireContext(),DeviceLightActivity::class.java)
                    deviceLightIntent.putExtra("deviceId",item.recordId)
                    startActivity(deviceLightIntent)
                }

            }
        })
        adapter.setOnChildClickListener(object : OperateRecordAdapter.OnChildClickListener {
            override fun onChildClick(view: View, position: Int, deviceId: String) {
                if(view.id == R.id.ib_switch){
                    // A deviceId missing from deviceMap sends nothing.
                    val device = MyApplication.deviceManager.deviceMap[deviceId]
                    device?.let{
                        // Speakers toggle their "play" property using the translate entries keyed
                        // "ba_play" and "ba_pause"; every other device type toggles "switch".
                        if(device.type == DeviceConfig.Device_Type.SPEAKER.value){
                            val play = device.properties?.get("play")
                            val buttonPlay = play?.translate?.find { t->t.key == "ba_play" }?.value
                            val buttonPause = play?.translate?.find { t->t.key == "ba_pause" }?.value
                            // Toggle between play and pause
                            var playValue = if(play?.value == buttonPlay.toString()){
                                buttonPause
                            }else if(play?.value == buttonPause.toString()){
                                buttonPlay
                            }else{
                                null
                            }
                            playValue?.let{
                                // Example: if play is "1", ba_play is 1 and ba_pause is 0,
                                // playValue becomes 0, and since 1 != 0, play=0 is sent. A value
                                // that matches neither entry gives null, and nothing is sent.
                                if(play?.value?.toInt() != playValue){
                                    (requireActivity() as BaseActivity).sendDeviceCommand(device = device, cmdPropertyList = mutableListOf(
                                        CmdProperty("play",playValue)))

                                }
                            }
                        }else{
                            val switch = device.properties?.get("switch")
                            switch?.let{ property ->
                                var value = property.max.toInt()
                                // Example with min 0 and max 1: a value at max sends 0, and any
                                // other value sends 1.
                                if(property.value == property.max){
                                    value = property.min.toInt()
                                }
                                // Skips the command when the target equals the current value, as
                                // when min equals max.
                                if(property.value.toInt() != value){
                                    (this@RecentOperateFragment.context as BaseActivity).sendDeviceCommand(device = device, cmdPropertyList = mutableListOf(
                                        CmdProperty("switch",value)))
                                }
                            }
                        }

                    }

                }
            }
        })
        getData()
    }

    /**
     * Loading is dismissed on an error or on a REPORT event, not when data arrives. The observer
     * is bound to viewLifecycleOwner, so it stops when the view is destroyed.
     */
    private fun getData() {
        (requireActivity() as BaseActivity).showLoading()
        (parentFragment as HomeFragment).homeViewModel.recentOperateRecordListData
            .observe(viewLifecycleOwner, Observer { response ->
                response.error?.run {
                    (requireActivity() as BaseActivity).dismissLoading()
                    (requireActivity() as BaseActivity).showNetworkActionError(this)
                }
                // A response with null data leaves recordList and the view unchanged.
                response.data?.let {
                    // Keep only records whose device or mode still exists
                    recordList = it.filter {
                        (MyApplication.deviceManager.deviceMap[it.recordId] != null
                                || MyApplication.modeManager.modeMap[it.recordId] != null)
                    }.toMutableList()
                    setView()
                }

            })
        (parentFragment as HomeFragment).homeViewModel.getOperateRecord()
    }

    private fun setView() {
        // An empty list hides the grid without passing the list to the adapter, so the adapter
        // keeps its previous rows.
        if (recordList.size == 0) {
            requireView().findViewById<TextView>(R.id.tvRecordEmpty).visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvRecentOperateList).visibility =
                View.GONE
        } else {
            adapter.setData(recordList)
            requireView().findViewById<TextView>(R.id.tvRecordEmpty).visibility =
                View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvRecentOperateList).visibility =
                View.VISIBLE
        }
    }

    /**
     * The factory takes no arguments, so there is nothing to put in the fragment's arguments.
     */
    companion object {
        @JvmStatic
        fun newInstance(): RecentOperateFragment {
            return RecentOperateFragment()
        }
    }

    /**
     * Runs on the main thread so it can change views and the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        if (messageWrap.message == UPDATE_RECORD) {
            (parentFragment as HomeFragment).homeViewModel.setOperateRecord()
            // setView needs both the view and the adapter, and either can be missing here because
            // of the attach-to-detach registration.
            if (view != null && ::adapter.isInitialized) {
                setView()
            }
        }else if(messageWrap.message == MQTTHelper.REPORT){
            if (::adapter.isInitialized) {
                // Redraws every row without reloading records, so rows pick up new device state
                // after a report.
                adapter.notifyDataSetChanged()
            }
            (requireActivity() as BaseActivity).dismissLoading()
        }
    }
}
