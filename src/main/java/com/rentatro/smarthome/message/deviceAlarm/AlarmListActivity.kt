/*
 * Shows the user's current device alarms in a list split into high and low sections, and opens a
 * detail screen when an alarm is tapped. onCreate sets up the RecyclerView and adapter and shows a
 * loading view, then getData fetches alarms through MyApplication.alarmManager. setView rebuilds
 * mAlarms as header rows followed by alarm rows, and then shows either the list or the empty view.
 * A tapped alarm opens AlarmDetailActivity with request code 701, and its result either marks that
 * alarm read in place or triggers a new fetch. A toolbar menu item opens the alarm history screen.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.deviceAlarm.Alarm

class AlarmListActivity : BaseActivity() {

    private var mAlarms: MutableList<DeviceAlarmSection> = mutableListOf()

    private lateinit var mAdapter: AlarmListAdapter

    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener {
        when (it.itemId) {
            R.id.action_history_record -> {
                val intent = Intent(this, AlarmHistoryListActivity::class.java)
                startActivity(intent)
            }
        }
        // Returning true marks every menu click as handled, including item ids other than history.
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, setup stops here, so no layout is set and no data is
        // fetched.
        if (SingleInstanceActivity.register(this) == null) return
        setContentView(R.layout.activity_alarm_list)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.device_alarm_record), true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        initView()
        // 首次进入展示Loading视图
        showLoading()
        getData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.device_alarm_history, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun initView() {
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rlAlarmList).layoutManager = layoutManager
        DividerItemDecoration(
            this,
            layoutManager.orientation
        ).apply {
            val drawable = ContextCompat.getDrawable(this@AlarmListActivity, R.drawable.list_divider_e5_1)
            setDrawable(drawable!!)
            findViewById<RecyclerView>(R.id.rlAlarmList).addItemDecoration(this)
        }
        mAdapter = AlarmListAdapter(
            R.layout.item_alarm_list,
            R.layout.item_alarm_level,
            mAlarms
        )
        findViewById<RecyclerView>(R.id.rlAlarmList).adapter = mAdapter
        // Positions index mAlarms, and header rows are ignored, so only Alarm rows open the detail
        // screen.
        mAdapter.setOnItemClickListener { _, _, position ->
            val item = mAlarms[position]
            if (item.isHeader) {
                return@setOnItemClickListener
            }

            val intent = Intent(this, AlarmDetailActivity::class.java)
            // The extras pass the device id, the alarm id and a description looked up by property
            // name, with handled always false.
            intent.putExtra("deviceId", (item.obj as Alarm).deviceId)
            intent.putExtra("alarmId", (item.obj as Alarm)._id)
            intent.putExtra("content", MyApplication.alarmManager.getAlarmDesc((item.obj as Alarm).propertyName))
            intent.putExtra("handled", false)
            // Request code 701 is the one matched in onActivityResult.
            startActivityForResult(intent, 701)
        }
    }

    private fun getData() {
        MyApplication.alarmManager.getAlarmList(false, true, mUserId, mToken, {
            // Both callbacks post to the UI thread before touching views; the failure path also
            // clears the loading view.
            runOnUiThread {
                setView(it)
            }
        }, {
            runOnUiThread {
                dismissLoading()
                showNetworkActionError(it)
            }
        })
    }

    /**
     * mAlarms is refilled in place rather than reassigned. Level 0 goes to the high section and
     * level 1 to the low section, and any other level is not shown. For alarms A(1), B(0), C(1)
     * the rows are: high header, B, low header, A, C.
     */
    internal fun setView(alarms: List<Alarm>) {
        mAlarms.clear()
        val highAlarms = alarms.filter {
            it.level == 0
        }
        val lowAlarms = alarms.filter {
            it.level == 1
        }
        if (highAlarms.isNotEmpty()) {
            mAlarms.add(DeviceAlarmSection(true, getString(R.string.high_alarm)))
            highAlarms.forEach {
                mAlarms.add(DeviceAlarmSection(false, it))
            }
        }
        if (lowAlarms.isNotEmpty()) {
            mAlarms.add(DeviceAlarmSection(true, getString(R.string.low_alarm)))
            lowAlarms.forEach {
                mAlarms.add(DeviceAlarmSection(false, it))
            }
        }

        dismissLoading()
        // With no level 0 or level 1 alarms, the empty view replaces the list.
        if (mAlarms.size > 0) {
            mAdapter.notifyDataSetChanged()
            findViewById<LinearLayout>(R.id.llEmpty).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rlAlarmList).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llEmpty).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rlAlarmList).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 未读 已读
        if (requestCode == 701) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("alarmId")) {
                    val alarmId = data.getStringExtra("alarmId")
                    if (alarmId != null) {
                        // The returned id marks the matching row as read locally without
                        // refetching.
                        val alarm = mAlarms.firstOrNull { it.isHeader.not() && (it.obj as Alarm)._id == alarmId }
                        (alarm!!.obj as Alarm).unread = false
                        mAdapter.notifyDataSetChanged()
                    }
                }
                // 需要刷新列表
                if (data != null && data.hasExtra("update")) {
                    // The update extra is checked separately, so a result can both mark a row read
                    // and reload the whole list.
                    getData()
                }
            }
        }
    }

}
