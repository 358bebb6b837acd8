/*
 * Shows the alarm history of one device group. The activity reads the device id from its intent
 * and the user id and token from stored preferences, then builds a divided vertical list. It then
 * requests alarms through MyApplication.alarmManager with a handled flag of 1. The success
 * callback runs on the UI thread and either hands the alarms to DeviceGroupAlarmHistoryAdapter or
 * shows the empty view. initView must run before getData, because the callbacks use mTvEmpty,
 * recyclerView and adapterGroup.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.util.SPUtils

class DeviceGroupAlarmHistoryActivity : BaseActivity() {
    lateinit var token: String
    lateinit var userId: String
    lateinit var mTvEmpty: TextView
    lateinit var recyclerView: RecyclerView
    private var mDeviceId: String? = null
    lateinit var deviceGroupAlarmHistrotyViewModel: DeviceGroupAlarmHistroyViewModel
    var adapterGroup: DeviceGroupAlarmHistoryAdapter? = null
    var mAlarmInfoList: List<Alarm> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup runs only when SingleInstanceActivity.register returns non-null; otherwise no
        // layout is set and no request is made.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_device_alarm_history)
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            setLightStatusBar()
            setLightToolBar(getString(R.string.device_alarm_history), true)
            deviceGroupAlarmHistrotyViewModel =
                ViewModelProvider(this).get(DeviceGroupAlarmHistroyViewModel::class.java)
            // Missing preferences fall back to empty strings, which are passed on to the request
            // as they are.
            userId = SPUtils.get(this, "userId", "") as String
            token = SPUtils.get(this, "token", "") as String
            initView()
            getData()
        }
    }

    private fun initView() {
        if (intent.hasExtra("deviceId")) {
            // Without a deviceId extra, mDeviceId stays null and getData sends an empty string as
            // the id.
            mDeviceId = intent.getStringExtra("deviceId")

        }
        mTvEmpty = findViewById(R.id.tv_empty)
        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val decoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The !! makes a divider drawable that cannot be resolved throw here, during setup.
        decoration.setDrawable(this.let { ContextCompat.getDrawable(it, R.drawable.list_divider_white_10) }!!)
        recyclerView.addItemDecoration(decoration)
        adapterGroup = DeviceGroupAlarmHistoryAdapter(this)
        recyclerView.adapter = adapterGroup
    }
    private fun getData() {
        // Both the success and the failure callback dismiss the loading indicator shown here.
        showLoading()
        MyApplication.alarmManager.getDeviceGroupAlarm(mDeviceId ?: "", 1, userId, token, {
            this.runOnUiThread {
                mAlarmInfoList = it
                // With zero alarms, the list is hidden and tv_empty is shown, and the adapter
                // keeps whatever rows it held before.
                if (mAlarmInfoList.size <= 0) {
                    mTvEmpty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    // setData replaces the adapter's list and redraws it before the list is made
                    // visible.
                    adapterGroup?.setData(mAlarmInfoList)
                    mTvEmpty.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
                dismissLoading()
            }
        },
            {
                // On failure the loading indicator is dismissed and the message is toasted; the list
                // and empty view keep their current visibility.
                this.runOnUiThread {
                    dismissLoading()
                    Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                }
            }

        )
    }

}
