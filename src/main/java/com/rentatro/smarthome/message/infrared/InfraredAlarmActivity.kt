/*
 * Shows a paged history of infrared alarms for the device id passed in the intent and lets the
 * user delete single entries. onCreate builds the views, then the adapter, then the load-more
 * hook, and finally calls refresh to load page one. Later pages come from the adapter's load-more
 * callback. The shared PageInfo counter decides whether a response replaces the list or is
 * appended to it. Every network result is posted with runOnUiThread before it touches views.
 */
package com.rentatro.smarthome.message.infrared

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.deviceAlarm.UnReadInfo

class InfraredAlarmActivity : BaseActivity() {

    /**
     * One-based page counter; after reset, isFirstPage stays true until the first successful
     * response calls nextPage.
     */
    class PageInfo{
        var page = 1
        fun nextPage() {
            page++
        }

        fun reset() {
            page =  1
        }

        fun isFirstPage() = page == 1
    }

    private lateinit var tvEmpty: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: InfraredAlarmAdapter
    private val pageInfo = PageInfo()

    private var mDeviceId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All setup, including the first load, runs only when register returns non-null; otherwise
        // no content view is set and nothing is requested.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_infrared_alarm)
            setLightStatusBar()
            window.statusBarColor = ContextCompat.getColor(this@InfraredAlarmActivity, R.color.white)
            setLightToolBar(getString(R.string.infrared_alarm_history), true)
            if (intent.hasExtra("deviceId")) {
                // The extra is read only when present, and the !! throws if the key exists with a
                // null value.
                mDeviceId = intent.getStringExtra("deviceId")!!
            }
            initView()
            initAdapter()
            // Must follow initAdapter, since it reaches loadMoreModule through the lateinit
            // mAdapter.
            initLoadMore()
            refresh()
        }
    }

    private fun initView() {
        tvEmpty = findViewById(R.id.tv_empty)
        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this@InfraredAlarmActivity, R.drawable.list_divider_e5_1)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    private fun initAdapter() {
        mAdapter = InfraredAlarmAdapter()
        // The clicked position is captured here and reused in the success callback to remove that
        // same row.
        mAdapter.setOnItemChildClickListener { _, _, position ->
            val alarm = mAdapter.data[position]
            showLoading()
            MyApplication.alarmManager.deleteAlarmById(alarm._id, mUserId, mToken, {
                runOnUiThread {
                    dismissLoading()
                    mAdapter.data.removeAt(position)
                    // Removing the last row swaps the list for the empty view instead of sending
                    // notifyItemRemoved.
                    if (mAdapter.data.size <= 0) {
                        tvEmpty.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        mAdapter.notifyItemRemoved(position)
                    }
                }
            }, {
                runOnUiThread {
                    dismissLoading()
                    showNetworkActionError(it)
                }
            })
        }
        recyclerView.adapter = mAdapter
    }

    private fun refresh() {
        pageInfo.reset()
        showLoading()
        getData()
    }

    private fun initLoadMore() {
        mAdapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        mAdapter.loadMoreModule.isAutoLoadMore = true
        // Load-more does not fire when the first page does not fill the screen.
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    // Pages hold 20 alarms; a shorter page means the end of the list
    private fun getData() {
        MyApplication.alarmManager.getDeviceDetailAlarm(mDeviceId, pageInfo.page, 20, mUserId, mToken, {
            runOnUiThread {
                dismissLoading()
                // Load-more is re-enabled on both the success and failure paths, so a finished
                // request never leaves it switched off.
                mAdapter.loadMoreModule.isEnableLoadMore = true
                if (pageInfo.isFirstPage()) {
                    if ((it.data?.size ?: 0) > 0) {
                        tvEmpty.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        mAdapter.setList(it.data)
                        // Only the first alarm of each page is passed on to be marked read.
                        updateUnread(it.data?.get(0)?.propertyName, it.data?.get(0)?.reportedAt)
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                } else {
                    it.data?.let {
                        mAdapter.addData(it)
                        if (it.isNotEmpty()) {
                            updateUnread(it[0].propertyName, it[0].reportedAt)
                        }
                    }
                }
                // For example, a full page of 20 calls loadMoreComplete, so the next scroll asks
                // for the following page. A page of 7, or null data, calls loadMoreEnd(true) and
                // stops further loads.
                if ((it.data?.size ?: 0) < 20) {
                    mAdapter.loadMoreModule.loadMoreEnd(true)
                } else {
                    mAdapter.loadMoreModule.loadMoreComplete()
                }
                // The counter advances only after success, so after a failure the same page number
                // is requested again.
                pageInfo.nextPage()
            }
        }, {
            runOnUiThread {
                dismissLoading()
                showNetworkActionError(it)
                mAdapter.loadMoreModule.isEnableLoadMore = true
                mAdapter.loadMoreModule.loadMoreFail()
            }
        })
    }

    private fun loadMore() {
        getData()
    }

    // Marks the given alarm as read while infrared alarms are still unread
    fun updateUnread(propertyName: String?, reportAt: String?) {
        // Skipped when unReadData is null or its infrared count is zero. Null arguments are sent
        // as empty strings, and the empty completion block means the result is ignored.
        if ((MyApplication.alarmManager.unReadData?.infraUnreadNum ?: 0) > 0) {
            MyApplication.alarmManager.updateUnread(mutableListOf(UnReadInfo(mDeviceId, propertyName ?: "", reportAt ?: "", true)), mUserId, mToken) { }
        }
    }
}
