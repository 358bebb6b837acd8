/*
 * Shows a list of the user's alarms and opens a detail screen for a tapped one. onCreate sets up
 * the bars and toolbar, then initView builds the RecyclerView and adapter, then getData fetches
 * alarms. This order means the adapter exists before the fetch callback fills it. The fetched list
 * is kept in mAlarms, which the click handler reads by position to build the detail intent.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import android.widget.LinearLayout

class AlarmHistoryListActivity: BaseActivity() {
    /**
     * Must hold the same items, in the same order, as the list given to the adapter, because
     * clicks read it by adapter position.
     */
    private var mAlarms: List<Alarm> = mutableListOf()
    private lateinit var mAdapter: AlarmHistoryAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, onCreate stops before any layout or data loading.
        SingleInstanceActivity.register(this) ?: return
        setContentView(R.layout.activity_alarm_history_list2)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.alarm_history_record), true)
        initView()
        getData()
    }

    private fun initView() {
        with(findViewById<RecyclerView>(R.id.rlAlarmList)) {
            layoutManager = LinearLayoutManager(this@AlarmHistoryListActivity)
            val divider = DividerItemDecoration(this@AlarmHistoryListActivity, DividerItemDecoration.VERTICAL)
            // The !! throws if the divider drawable cannot be loaded.
            divider.setDrawable(ContextCompat.getDrawable(this@AlarmHistoryListActivity,R.drawable.list_divider_e5_1)!!)
            addItemDecoration(divider)
        }
        mAdapter = AlarmHistoryAdapter(mUserId)
        findViewById<RecyclerView>(R.id.rlAlarmList).adapter = mAdapter
        mAdapter.setOnItemClickListener { adapter, view, position ->
            Intent(this, AlarmDetailActivity::class.java).apply {
                putExtra("deviceId", mAlarms[position].deviceId)
                putExtra("alarmId", mAlarms[position]._id)
                // The detail screen gets a description looked up from the alarm's propertyName,
                // not the raw name.
                putExtra("content", MyApplication.alarmManager.getAlarmDesc(mAlarms[position].propertyName))
                putExtra("handled", true)
            }.let {
                // request code for the alarm detail screen
                startActivityForResult(it, 701)
            }
        }

    }

    private fun getData() {
        showLoading()
        // Both callbacks use runOnUiThread so that view changes happen on the main thread.
        MyApplication.alarmManager.getAlarmList(true, false, mUserId, mToken, { alarms ->
            runOnUiThread {
                mAlarms = alarms
                dismissLoading()
                // On an empty result the adapter is left untouched and only the empty-state layout
                // is shown.
                if (mAlarms.size > 0) {
                    mAdapter.setList(mAlarms)
                    findViewById<LinearLayout>(R.id.llEmpty).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rlAlarmList).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.llEmpty).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rlAlarmList).visibility = View.GONE
                }
            }
        }, {
            runOnUiThread {
                dismissLoading()
                // On failure only the loading indicator is cleared, and list and empty views keep
                // their previous visibility.
                showNetworkActionError(it)
            }
        })
    }
}
