/*
 * Shows one floor's unhandled device alarms as a list grouped by room. setData flattens the rooms
 * into header rows and device rows held in mAlarms. The adapter built in initView reads that same
 * list, so a refresh only needs the list rebuilt in place and notifyDataSetChanged. Tapping a
 * device row opens DeviceGroupAlarmActivity for that device, with the floor and room names passed
 * along.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.deviceAlarm.AlarmDevice
import com.rentatro.smarthome.beans.deviceAlarm.RoomAlarm

/**
 * 设备报警列表（按房间分组的未处理报警）
 */
class DeviceAlarmListFragment : Fragment() {

    private lateinit var mRootView: View

    private var mTvEmpty: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private var mAdapter: DeviceAlarmAdapter? = null
    private var mFloorName:String=""
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place, never
     * replaced. Replacing it would leave the adapter showing stale rows.
     */
    private var mAlarms :MutableList<DeviceAlarm> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_device_alarm_list, container, false)

        initView()
        return mRootView
    }

    private fun initView() {
        val count = mAlarms.size

        recyclerView = mRootView.findViewById(R.id.recyclerview)

        recyclerView.layoutManager = LinearLayoutManager(context)
        // setData may run before the view exists. mAdapter is null then, but mAlarms is still
        // filled, so those rows appear once this adapter is built.
        mAdapter = DeviceAlarmAdapter(R.layout.item_alarm_device, R.layout.item_alarm_widget,mAlarms)
        recyclerView.adapter = mAdapter

        mAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                i: Int
            ) {
                // 跳转到设备报警详情页面
                val alarm = mAlarms.get(i)
                // Header rows only label a room, so taps on them do nothing. The click position
                // indexes mAlarms directly because the adapter displays that list.
                if (!alarm.isHeader) {
                    val intent = Intent(context, DeviceGroupAlarmActivity::class.java)
                    intent.putExtra("deviceId", alarm.t.deviceId)
                    intent.putExtra("floorName",mFloorName)
                    // The row's mId is sent under the roomName key.
                    intent.putExtra("roomName",alarm.mId)
                    startActivity(intent)
                }

            }
        })

       }

    /**
     * For example, a room with three devices, one of them with an unhandled alarm, yields one
     * header row and one device row. A room with no unhandled alarms adds nothing, not even a
     * header.
     */
    fun setData(floorName: String,roomAlarms: List<RoomAlarm>) {
        MyApplication.alarmManager.clear()
        mAlarms.clear()
        mFloorName = floorName
        // 按设备是否报警
        for (roomAlarm in roomAlarms) {
            // A header is added only when at least one device in the room has an unhandled alarm.
            if(roomAlarm.devices.count { it:AlarmDevice->it.lastUnhandled!=null } > 0)
            {
                val header = DeviceAlarm(true,roomAlarm.name )
                mAlarms.add(header)
            }
            for (alarmDevice in roomAlarm.devices) {
                if (alarmDevice.lastUnhandled!=null){
                    mAlarms.add(DeviceAlarm(roomAlarm.name, alarmDevice.lastUnhandled))
                }
            }

        }
        mAdapter?.notifyDataSetChanged()
    }

}
