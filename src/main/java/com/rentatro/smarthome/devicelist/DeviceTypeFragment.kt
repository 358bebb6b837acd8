/*
 * Shows the devices of one category grouped by floor, and turns taps into device commands.
 * updateData flattens the floor, room and device tree into header and item entries. initView, run
 * from onCreateView, then picks the sensor, speaker or general adapter for that data, or shows the
 * empty text. Row taps open DeviceActivity. Icon and curtain-button taps show a loading overlay on
 * the host DeviceTypeActivity and send a command through the MQTT service or the device manager;
 * the command callback or a "msg_arrive" event closes the overlay. EventBus REPORT events redraw
 * the adapters and notify the host through OnMqttReciveListener, which the host must implement.
 */
package com.rentatro.smarthome.devicelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.devicelist.Floor
import com.rentatro.smarthome.beans.devicelist.FloorDevice
import com.rentatro.smarthome.beans.devicelist.RoomDevice
import com.rentatro.smarthome.beans.devicelist.SensorFloorDevice
import com.rentatro.smarthome.beans.devicelist.SensorRoomDevice
import com.rentatro.smarthome.config.DeviceConfig.Device_Type
import com.rentatro.smarthome.device.DeviceActivity
import com.rentatro.smarthome.mqtt.JJMqttService
import java.io.Serializable
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val DEVICE_TYPE = "type"

class DeviceTypeFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var listView: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Holds the category from the "type" argument or from the last updateData call. Adapters
     * receive "" when it is null.
     */
    private var mType: String? = null
    private var deviceTypeAdapter: BaseSectionQuickAdapter<FloorDevice, BaseViewHolder>? = null
    private var sensorAdapter: BaseSectionQuickAdapter<SensorFloorDevice, BaseViewHolder>? = null
    /**
     * Kept only so that speaker rows can hand the whole floor list to DeviceActivity.
     */
    private var floors: List<Floor> = ArrayList<Floor>()
    /**
     * Flattened rows in adapter order: one header entry per floor, then one entry per device. This
     * lets an adapter position index this list directly.
     */
    var mDevices = ArrayList<FloorDevice>()
    /**
     * Sensor rows are grouped as one entry per room rather than one per device.
     */
    private var mSensorDevices = ArrayList<SensorFloorDevice>()
    private var listener: OnMqttReciveListener? = null

    companion object {
        @JvmStatic
        fun newInstance(type: String) =
                DeviceTypeFragment().apply {
                    // Passes the category through arguments so that onCreate can restore it into
                    // mType.
                    arguments = Bundle().apply {
                        putString("type", type)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mType = it.getString("type")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_device_type, container, false)
        initView()
        return rootView
    }

    override fun onAttach(context: Context) {
        // Registers this fragment for onMqttReport events; onDestroyView unregisters it. The host
        // context must implement OnMqttReciveListener, or attaching throws.
        EventBus.getDefault().register(this)
        super.onAttach(context)
        if (context is OnMqttReciveListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }


    private fun initView() {
        listView = rootView.findViewById(R.id.rv_device_list) as RecyclerView
        tvEmpty = rootView.findViewById(R.id.tv_empty) as TextView
        listView.layoutManager = LinearLayoutManager(context)
        // Speakers get list_divider_bg_1 dividers, sensors get none, and every other category gets
        // list_divider_bg.
        if (mType == Device_Type.SPEAKER.value) {
            val itemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            itemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_bg_1)!!)
            listView.addItemDecoration(itemDecoration)
        } else if (mType != Device_Type.ZIGBEE_SENSOR.value) {
            val itemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            itemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_bg)!!)
            listView.addItemDecoration(itemDecoration)
        }
        // The list content is decided once, when the view is created. updateData must fill
        // mDevices or mSensorDevices before then for any rows to appear; otherwise only the empty
        // text shows.
        if (mDevices.size <= 0 && mSensorDevices.size <= 0) {
            listView.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        } else {
            listView.visibility = View.VISIBLE
            tvEmpty.visibility = View.GONE
            if (mType == Device_Type.ZIGBEE_SENSOR.value) {
                // Each adapter is given the fragment's own list as its content.
                sensorAdapter = SensorAdapter(mType?:"", layoutResId = R.layout.item_device_type_sensor, sectionHeadResId = R.layout.item_device_type_floor, content = mSensorDevices)
                listView.adapter = sensorAdapter
            } else if (mType == Device_Type.SPEAKER.value) {
                deviceTypeAdapter = SpeakerAdapter(mType?:"", layoutResId = R.layout.item_device_type_speaker, sectionHeadResId = R.layout.item_device_type_floor, content = mDevices)
                listView.adapter = deviceTypeAdapter
            } else {
                deviceTypeAdapter = DeviceTypeAdapter(mType?:"", layoutResId = R.layout.item_device_type, sectionHeadResId = R.layout.item_device_type_floor, content = mDevices)
                listView.adapter = deviceTypeAdapter
            }

            // Only deviceTypeAdapter gets click handlers, so sensor rows have none here.
            // mDevices[position] relies on the adapter data matching mDevices, header entries
            // included. Headers carry no device and are skipped by the null check.
            deviceTypeAdapter?.setOnItemClickListener { adapter, view, position ->
                val device = mDevices[position].t
                if (device != null) {
                    val device_net = MyApplication.deviceManager.deviceMap[device.deviceId]
                    // Miscellaneous devices do not open a detail screen. A deviceId missing from
                    // the map gives a null type, which does not equal MISCELLANEOUS, so the screen
                    // still opens.
                    if (device_net?.type != Device_Type.MISCELLANEOUS.value) {
                        val intent = Intent(context, DeviceActivity::class.java)
                        intent.putExtra("deviceId", device.deviceId)
                        if (mType == Device_Type.SPEAKER.value) {
                            intent.putExtra("devices", floors as Serializable)
                        }
                        startActivity(intent)
                    }
                }
            }

            deviceTypeAdapter?.setOnItemChildClickListener(object : OnItemChildClickListener {
                override fun  onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    // The row's deviceId is looked up in the global map, so commands use current
                    // properties; nothing is sent if the id is absent.
                    val device = MyApplication.deviceManager.deviceMap[mDevices[position].t!!.deviceId]
                    if (device != null) {
                        when (view.id) {
                            R.id.tv_device_power -> {
                                (context as DeviceTypeActivity).showLoadingWithTimeOut(getString(R.string.in_progress), 12)
                                MyApplication.mqttService?.publishSingleCmd(device.type?:"", device, "switch", 0, callback = {
                                    (context as DeviceTypeActivity).dismissLoading()
                                })
                            }
                            R.id.iv_device_power -> {
                                val switchProperty = device.properties?.get("switch")
                                val positionProperty = device.properties?.get("position")
                                // Example for a switch with min "0" and max "1": value "1" differs
                                // from min, so 0 is sent, while value "0" keeps max and sends 1.
                                // Curtains use position instead; with min "0", max "100" and value
                                // "40", 0 is sent. A missing property leaves data null, and 0 is
                                // sent.
                                var property = "switch"
                                // toggle: go to min unless already there, otherwise back to max
                                var data: Int? = switchProperty?.max?.toInt()
                                if (switchProperty?.value != switchProperty?.min) {
                                    data = switchProperty?.min?.toInt()
                                }
                                val type = device.type
                                if (Device_Type.CURTAIN.value == type) {
                                    property = "position"
                                    data = positionProperty?.max?.toInt()
                                    if (positionProperty?.value != positionProperty?.min) {
                                        data = positionProperty?.min?.toInt()
                                    }
                                }
                                (context as DeviceTypeActivity).showLoadingWithTimeOut(getString(R.string.in_progress), 12)
                                MyApplication.mqttService?.publishSingleCmd(type?:"", device, property, data ?: 0, callback = {
                                    (context as DeviceTypeActivity).dismissLoading()
                                })
                            }
                            R.id.iv_play_button -> {
                                (context as DeviceTypeActivity).showLoadingWithTimeOut(getString(R.string.in_progress), 12)
                                val property = device.properties?.get("play")
                                var opt = 0
                                // Any play value other than "1" or "2" returns without publishing.
                                if (property?.value == "2") {  // 暂停
                                    opt = 1  // 播放
                                } else if (property?.value == "1") {
                                    opt = 2  // 暂停
                                } else {
                                    return
                                }

                                MyApplication.mqttService?.publishSingleCmd(device.type?:"", device, "play", opt, callback = {
                                    (context as DeviceTypeActivity).dismissLoading()
                                })
                            }
                            R.id.tv_curtain_operate_open -> {
                                (context as DeviceTypeActivity).showLoadingWithTimeOut(getString(R.string.in_progress), 12)
                                // The curtain buttons send named operations through
                                // deviceManager.sendOperateCmd rather than a property value.
                                MyApplication.deviceManager.sendOperateCmd("curtain_open", device, success = {
                                    (context as DeviceTypeActivity).dismissLoading()
                                })
                            }
                            R.id.tv_curtain_operate_close -> {
                                (context as DeviceTypeActivity).showLoadingWithTimeOut(getString(R.string.in_progress), 12)
                                MyApplication.deviceManager.sendOperateCmd("curtain_close", device, success = {
                                    (context as DeviceTypeActivity).dismissLoading()
                                })
                            }
                            R.id.tv_curtain_operate_pause -> {
                                (context as DeviceTypeActivity).showLoadingWithTimeOut(getString(R.string.in_progress), 12)
                                MyApplication.deviceManager.sendOperateCmd("curtain_stop", device, success = {
                                    (context as DeviceTypeActivity).dismissLoading()
                                })
                            }
                        }

                    }
                }
            })

        }
    }

    fun updateData(type: String, floors: List<Floor>) {
        mType = type
        this.floors = floors
        // Rebuilds one of the two lists in place and does not notify any adapter. Example: floor
        // "1F" with room A holding two devices and room B holding one gives four entries for
        // general categories (header, A/1, A/2, B/1) but three for sensors (header, A, B).
        if (mType == Device_Type.ZIGBEE_SENSOR.value) {
            mSensorDevices.clear()
            floors.forEach { floor ->
                mSensorDevices.add(SensorFloorDevice(true, floor.floorName))
                floor.rooms.forEach {
                    mSensorDevices.add(SensorFloorDevice(floor.floorName, SensorRoomDevice(it.roomName, it.devices)))
                }
            }
        } else {
            mDevices.clear()
            floors.forEach { floor ->
                mDevices.add(FloorDevice(true, floor.floorName))
                floor.rooms.forEach { room ->
                    room.devices.forEach {
                        mDevices.add(FloorDevice(floor.floorName, RoomDevice(room.roomName, it)))
                    }
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener stops REPORT callbacks from reaching a detached host.
        listener = null
    }

    /**
     * Delivered on the main thread. REPORT redraws both adapters, whose rows read current state
     * from the device map, then notifies the host. "msg_arrive" only closes the loading overlay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {
        if (messageWrap.message == JJMqttService.REPORT) {
            deviceTypeAdapter?.notifyDataSetChanged()
            sensorAdapter?.notifyDataSetChanged()
            listener?.OnMqttRecive()
        } else if (messageWrap.message == "msg_arrive"){
            (context as DeviceTypeActivity).dismissLoading()
        }
    }

    /**
     * Implemented by the host activity to react after each REPORT refresh.
     */
    interface OnMqttReciveListener {
        fun OnMqttRecive()
    }

}
