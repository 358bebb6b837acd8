/*
 * Shows one room's devices in a list whose header is a PropertyView of the room's sensor
 * properties, and lets the user open or toggle each device. The room id comes in through the
 * arguments bundle set by newInstance and is read in onCreate. onActivityCreated then builds the
 * adapter and header before filling them from the shared home and device managers. Item clicks
 * open the device screen, while the ib_switch child sends a toggle command through the hosting
 * BaseActivity. From onAttach to onDestroy the fragment listens on the default EventBus and
 * redraws its lists when device reports or alarm updates arrive.
 */
package com.rentatro.smarthome.floor

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.device.DeviceLightActivity
import com.rentatro.smarthome.mqtt.MQTTHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Bundle key shared by newInstance, which writes the room id, and onCreate, which reads it back.
 */
private const val ROOM_ID = "param1"
class RoomFragment : Fragment() {
    private var mRoomId: String? = null
    private lateinit var mAdapter: DeviceListAdapter
    private lateinit var propertyView: PropertyView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mRoomId = it.getString(ROOM_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_room, container, false)
    }

    /**
     * Registration lasts from attach until onDestroy, so messages also reach the fragment while
     * its page is off screen.
     */
    override fun onAttach(context: Context) {
        EventBus.getDefault().register(this)
        super.onAttach(context)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initAdapter must run first, because initData writes into the lateinit mAdapter and
        // propertyView, which throw if read before assignment; initAdapter in turn needs the view
        // made in onCreateView.
        initAdapter()
        initData()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initData() {
        // Sensor properties fill the header only when the manager returns a list; the rows are the
        // room's device ids after filterRoomDevice, and a missing room passes a null device list.
        val room = MyApplication.homeManager.roomIdToRoom[mRoomId]
        val propertyList = MyApplication.homeManager.getRoomSensorProperty(mRoomId)
        if (propertyList != null) {
            propertyView.setData(propertyList)
        }
        mAdapter.setList(
            MyApplication.deviceManager.filterRoomDevice(room?.devices)
        )
    }

    private fun initAdapter() {
        mAdapter = DeviceListAdapter()
        propertyView = PropertyView(requireContext())
        mAdapter.addHeaderView(propertyView)
        val rv = view!!.findViewById<RecyclerView>(R.id.rvListRoomDevice)
        rv.adapter = mAdapter
        // Item data are device ids, handed to the device screen under the "deviceId" extra.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val deviceId = mAdapter.data[position]
            val intent = Intent(requireContext(), DeviceLightActivity::class.java)
            intent.putExtra("deviceId", deviceId)
            startActivity(intent)
        }
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.ib_switch) {
                val deviceId = mAdapter.data[position]
                sendCommand(deviceId)
            }
        }
    }

    private fun sendCommand(deviceId: String) {
        val device = MyApplication.deviceManager.deviceMap[deviceId]
        device?.let {
            // Speakers toggle their "play" property; every other type toggles "switch".
            if (device.type == DeviceConfig.Device_Type.SPEAKER.value) {
                val p = device.properties?.get("play")
                // The raw values for playing and paused come from the property's translate entries
                // keyed ba_play and ba_pause; either is null when its entry is missing.
                val play = p?.translate?.find { it.key == "ba_play" }?.value
                val pause = p?.translate?.find { it.key == "ba_pause" }?.value

                p?.let { p ->
                    // Toggle between play and pause; unknown current values send nothing
                    val PV = if (p.value == play.toString()) {
                        pause
                    } else if (p.value == pause.toString()) {
                        play
                    } else null

                    PV?.let { pv ->
                        if (p.value.toInt() != pv) {
                            val cmdArr = mutableListOf(CmdProperty("play", pv))
                            (requireActivity() as BaseActivity).sendDeviceCommand(device, cmdArr)
                        }
                    }
                }

            } else {
                val p = device.properties?.get("switch")

                p?.let { p ->
                    var nextValue = p.max.toInt()
                    if(p.value  == p.max) {
                       nextValue = p.min.toInt()
                    }

                    // When the switch is at max and min equals max, the next value matches the
                    // current one and nothing is sent.
                    if (p.value.toInt() != nextValue) {
                            val cmdArr = mutableListOf(CmdProperty("switch", nextValue))
                            (context as BaseActivity).sendDeviceCommand(device, cmdArr)
                        }
                }
            }

        }

    }


    @SuppressLint("NotifyDataSetChanged")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        // A device report refreshes both the device rows and the header's property list and ends
        // the host's loading indicator; isAdded guards requireActivity, which throws once the
        // fragment is detached.
        if (messageWrap.message == MQTTHelper.REPORT) {
          mAdapter.notifyDataSetChanged()
            propertyView.getAdapter().notifyDataSetChanged()
            if (isAdded) {
                (requireActivity() as BaseActivity).dismissLoading()
            }

        } else if (messageWrap.message == "all_device_alarm_update") {
            // Alarm updates redraw only the device rows and leave the header as it is.
            mAdapter.notifyDataSetChanged()
        }

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param roomId Id of the room to show.
         * @return A new instance of fragment RoomFragment.
         */
        @JvmStatic
        fun newInstance(roomId: String) =
            RoomFragment().apply {
                // Arguments survive fragment recreation, so the room id is still there when the
                // system rebuilds the fragment.
                arguments = Bundle().apply {
                    putString(ROOM_ID, roomId)
                }
            }
    }
}
