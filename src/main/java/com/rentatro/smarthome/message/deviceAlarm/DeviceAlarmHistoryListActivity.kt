/*
 * Lists, floor by floor, the last handled alarm of each device. onCreate does its setup only when
 * SingleInstanceActivity.register returns non-null: it sets the layout, reads userId and token,
 * builds the list and requests data. getData fetches floor alarm statistics from alarmManager. On
 * the UI thread it rebuilds mAlarms, the list shared with the adapter, as one header per floor
 * followed by the alarms of that floor's handled devices. It then switches between the list and an
 * empty-state text. Tapping a non-header row opens DeviceGroupAlarmHistoryActivity for that row's
 * device.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.util.SPUtils

class DeviceAlarmHistoryListActivity : BaseActivity() {

    private lateinit var mTvEmpty: TextView
    private lateinit var recyclerView: RecyclerView
    private var listAdapterDevice: DeviceAlarmHistoryListAdapter? = null
    private lateinit var deviceAlarmHistoryListViewModel : DeviceAlarmHistoryListViewModel
    /**
     * Passed by reference to the adapter, so getData mutates this same list in place and
     * notifyDataSetChanged shows the new rows.
     */
    private var mAlarms : MutableList<DeviceAlarm> = mutableListOf()

    private lateinit var userId : String
    private lateinit var token : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, none of the setup below runs, and the views and credentials
        // stay uninitialized.
        SingleInstanceActivity.register(this)?.let {
            setContentView(R.layout.activity_alarm_history_list)
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            setLightStatusBar()
            setLightToolBar(getString(R.string.alarm_history_record), true)

            deviceAlarmHistoryListViewModel = ViewModelProvider(this).get(
                DeviceAlarmHistoryListViewModel::class.java)
            // Both values default to empty strings when nothing is stored, and are sent as-is with
            // the alarm request.
            userId = SPUtils.get(this, "userId", "") as String
            token = SPUtils.get(this,"token", "") as String
            initView()
            getData()
        }


    }

    private fun initView() {
        mTvEmpty = findViewById(R.id.tv_empty)
        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The item layout comes before the header layout here, and the adapter swaps them into the
        // order its base class expects.
        listAdapterDevice = DeviceAlarmHistoryListAdapter(R.layout.item_alarm_history,R.layout.item_alarm_floor,mAlarms)
        recyclerView.adapter = listAdapterDevice
        listAdapterDevice?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                i: Int
            ) {
                // Position i indexes mAlarms directly because the adapter displays this same list.
                // Header rows have no Alarm, so the isHeader check must come before reading t.
                var deviceAlarm = mAlarms[i]
                if (!deviceAlarm.isHeader){
                    startActivity(
                        Intent(this@DeviceAlarmHistoryListActivity, DeviceGroupAlarmHistoryActivity::class.java)
                            .putExtra("deviceId",deviceAlarm.t.deviceId)
                    )

                }
            }
        })
    }

    private fun getData(){
        showLoading()
        MyApplication.alarmManager.getFloorsAlarm(userId,token, complete = {
            runOnUiThread {
                // Cleared first so that a repeated fetch does not duplicate rows.
                mAlarms.clear()
                var total = 0;
                // Each floor with handled alarms gets a header followed by its devices' last handled alarms
                it.alarms?.forEach {
                        floorAlarmStatistics ->
                        var roomTotal = 0
                        floorAlarmStatistics.rooms.forEach {
                            room ->
                            roomTotal += room.devices.filter { device -> device.lastHandled != null }.toMutableList().size
                        }
                        if (roomTotal>0){
                            // A floor id missing from homeManager's map gets an empty header
                            // title.
                            var floorName = MyApplication.homeManager.floorIdToName[floorAlarmStatistics._id]?:""
                            mAlarms.add(DeviceAlarm( true,floorName))
                            floorAlarmStatistics.rooms.forEach {
                                    room ->
                                room.devices.forEach {
                                        device ->
                                    if (device.lastHandled != null)
                                        mAlarms.add(
                                            DeviceAlarm(
                                                floorName,
                                                device.lastHandled!!
                                            )
                                        )
                                }
                            }
                        }
                    // Sums every floor's count. Zero means nothing was added, so the empty state
                    // is shown.
                    total += roomTotal
                    }
                // Only this branch notifies the adapter; the other only swaps visibility.
                if (total>0){
                    listAdapterDevice?.notifyDataSetChanged()
                    mTvEmpty.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }else{
                    mTvEmpty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
                dismissLoading()
            }
        }, failure = {
            runOnUiThread { 
                // On failure only the loading indicator is dismissed, and mAlarms keeps its
                // previous rows.
                dismissLoading()
            }
        })
    }
}
