/*
 * Shows the open alarms of one device and lets the user mark each alarm as solved or ignored, or
 * open its alarm history. On creation the activity reads the user, token and home ids from
 * SPUtils, fills a header with the device name, its floor and room, and total and unhandled
 * counts, then builds the list and calls getData. getData asks MyApplication.alarmManager for the
 * device's alarms with status 0 and swaps the result into mAlarmInfoList, which the row click
 * handler indexes by position. A successful solve or ignore calls getData again, so the list is
 * rebuilt from the server after every change.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.OperateInfo
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.util.SPUtils

class DeviceGroupAlarmActivity : BaseActivity() {
    lateinit var token: String
    lateinit var userId: String
    private var mDevice:Device?=null
    private var mDeviceId:String ?= null
    private lateinit var mTvEmpty: TextView
    private lateinit var recyclerView: RecyclerView
    lateinit var deviceGroupAlarmViewModel: DeviceGroupAlarmViewModel
    private var adapterDeviceGroup:DeviceGroupAlarmAdapter?=null
    lateinit var homeId: String
    private var mAlarmInfoList: MutableList<Alarm> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register yields null, onCreate returns here, so no layout, view model or stored ids
        // are set up for this instance.
        SingleInstanceActivity.register(this) ?: return
        setContentView(R.layout.activity_device_group_alarm)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.device_alarm_detail), true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        deviceGroupAlarmViewModel =
            ViewModelProvider(this).get(DeviceGroupAlarmViewModel::class.java)
        userId = SPUtils.get(this, "userId", "") as String
        token = SPUtils.get(this, "token", "") as String
        homeId = SPUtils.get(this,"homeId","") as String

        initView()

    }

    private fun initView() {
        val tvName = findViewById<TextView>(R.id.tv_device_name)
        // The device is looked up in the shared device map by the id from the intent; if the map
        // has no entry, mDevice stays null and the name view gets null text.
        if(intent.hasExtra("deviceId")){
            mDeviceId = intent.getStringExtra("deviceId")
            mDevice = MyApplication.deviceManager.deviceMap[mDeviceId!!]
            tvName.text = mDevice?.name
        }
        val tvFloorRoom = findViewById<TextView>(R.id.tv_floor_room)
        if(intent.hasExtra("floorName")||intent.hasExtra("roomName")){
            // Floor and room are joined with a single space, so floor "1F" and room "Kitchen" show
            // as "1F Kitchen".
            val floorRoom = intent.getStringExtra("floorName")+" "+intent.getStringExtra("roomName")
            tvFloorRoom.text = floorRoom
        }
        val tvTotalNum = findViewById<TextView>(R.id.tv_total_num)
        val tvUnhandleNum = findViewById<TextView>(R.id.tv_unhandle_num)
        // The header counts come from the cached alarm details rather than the list loaded below.
        // With total 5 and handled 2 the view shows 3 unhandled, and with no cached entry both
        // values fall back to 0.
        val deviceAlarmDetail = MyApplication.alarmManager.deviceAlarmDetails[mDeviceId]
        val total = deviceAlarmDetail?.total ?: 0
        val unHandle = total - (deviceAlarmDetail?.handled ?: 0)
        tvTotalNum.text = getString(R.string.total_num,total)
        tvUnhandleNum.text = getString(R.string.unhandle_num,unHandle)
        mTvEmpty = findViewById(R.id.tv_empty)
        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.msg_divider_white_10)!!
        dividerItemDecoration.setDrawable(drawable)
        recyclerView.addItemDecoration(dividerItemDecoration)
        // The adapter is built with this activity as its argument and is kept in a field so
        // getData can pass it each newly loaded list.
        adapterDeviceGroup = this@DeviceGroupAlarmActivity.let { DeviceGroupAlarmAdapter(it) }
        adapterDeviceGroup?.setOnChildClickListener(object :DeviceGroupAlarmAdapter.OnChildClickListener{
            override fun onChildClick(v: View, position: Int) {
                // The position is used directly as an index into mAlarmInfoList, so that list must
                // be the one last handed to the adapter, which getData keeps true.
                val alarm = mAlarmInfoList[position]
                when(v.id){

                    // Marking solved sends status 1 and ignoring sends 3. On success,
                    // setResult(RESULT_OK) tells the caller something changed, and getData
                    // reloads the list and dismisses the loading shown here. On failure the
                    // loading is dismissed directly and the message is toasted.
                    R.id.bt_solved ->{
                        showLoading()
                        MyApplication.alarmManager.editDeviceGroupAlarm(
                            alarm.deviceId,
                            alarm.propertyName,
                            1,
                            mUserId,
                            mToken,
                            onSuccess = {
                                setResult(RESULT_OK)
                                getData()
                                MyApplication.operateManager.operateAdd(
                                    mHomeId,
                                    OperateInfo(System.currentTimeMillis(),"处理报警"),
                                    mUserId,
                                    mToken
                                )
                            },
                            onFailed = {
                                dismissLoading()
                                Toast.makeText(this@DeviceGroupAlarmActivity,it,Toast.LENGTH_SHORT).show()
                            }
                        )
                    }
                    R.id.bt_ignore ->{
                        showLoading()
                        MyApplication.alarmManager.editDeviceGroupAlarm(
                            alarm.deviceId,
                            alarm.propertyName,
                            3,
                            mUserId,
                            mToken,
                            onSuccess = {
                                setResult(RESULT_OK)
                                getData()
                                MyApplication.operateManager.operateAdd(
                                    mHomeId,
                                    OperateInfo(System.currentTimeMillis(),"忽略报警"),
                                    mUserId,
                                    mToken
                                )
                            },
                            onFailed = {
                                dismissLoading()
                                Toast.makeText(this@DeviceGroupAlarmActivity,it,Toast.LENGTH_SHORT).show()
                            }
                        )
                    }
                }
            }
        })
        recyclerView.adapter = adapterDeviceGroup
        getData()
    }
     /**
      * Shows the loading first; every path through the callbacks dismisses it. A missing device id
      * is sent as an empty string, and status 0 is always requested.
      */
     fun getData() {
        showLoading()
        MyApplication.alarmManager.getDeviceGroupAlarm(
            mDeviceId?:"",
            status = 0,
            userId,
            token,
            onSuccess = { alarmInfoList: MutableList<Alarm> ->
                runOnUiThread {
                    // The old list object is emptied before the field is pointed at the newly
                    // received list, which the adapter and click handler then share.
                    mAlarmInfoList.clear()
                    mAlarmInfoList = alarmInfoList
                    // On an empty result the adapter is not given the new list; the empty text
                    // replaces the list view instead.
                    if(alarmInfoList.size<=0){
                        mTvEmpty.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }else{
                        adapterDeviceGroup?.setData(mAlarmInfoList)
                        mTvEmpty.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                    dismissLoading()
                }
            },
            onFailed = { it: String ->
                runOnUiThread {
                    // On failure the loading is dismissed and the message is toasted. The shown list
                    // and mAlarmInfoList keep their previous contents.
                    dismissLoading()
                    Toast.makeText(this@DeviceGroupAlarmActivity,it,Toast.LENGTH_SHORT).show()
                }
            }
        )

    }


    /**
     * Only inflates the menu; item clicks arrive through the listener set on mToolbar in onCreate.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.device_alarm_history, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Initialized when the activity object is constructed, so it already exists when onCreate
     * attaches it to the toolbar.
     */
    private val onMenuItemClickListener = object : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_history_record -> {
                    val intent = Intent(
                        this@DeviceGroupAlarmActivity,
                        DeviceGroupAlarmHistoryActivity::class.java
                    )
                    // Only the device id is forwarded to the history screen; it may be null if the
                    // intent had no "deviceId" extra.
                    intent.putExtra("deviceId", mDeviceId)
                    startActivity(intent)
                }
            }
            // Returning true for every item marks the click as consumed, including ids not matched
            // above.
            return true
        }
    }
}
