package com.rentatro.smarthome.message.lock

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.deviceAlarm.UnReadInfo

class LockAlarmActivity : BaseActivity() {

    private lateinit var tvEmpty: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: LockAlarmAdapter
    private val pageInfo = PageInfo()
    private var mDeviceId: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_lock_alarm)
            setLightStatusBar()
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            setLightToolBar(getString(R.string.lock_alarm_history), true)
            if (intent.hasExtra("deviceId")) {
                mDeviceId= intent.getStringExtra("deviceId")!!
            }
            initView()
            initAdapter()
            initLoadMore()
            refresh()
        }
    }

    override fun onResume() {
        MyApplication.alarmManager.updateReadTimestamp("lockdAlarmUnReadNum",null)
        super.onResume()
    }

    override fun onStop() {
        MyApplication.alarmManager.updateReadTimestamp("lockdAlarmUnReadNum",null)
        super.onStop()
    }

    private fun initView() {
        tvEmpty = findViewById(R.id.tv_empty)
        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_f5_1)!!)
        recyclerView.addItemDecoration(itemDecoration)
    }

    private fun initAdapter() {
        mAdapter = LockAlarmAdapter()
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val tempData = mAdapter.data[position]
            showLoading()
            MyApplication.alarmManager.deleteAlarmById(
                tempData._id,mUserId,mToken,{
                    runOnUiThread {
                        dismissLoading()
                        mAdapter.data.removeAt(position)
                        if (mAdapter.data.size <= 0) {
                            tvEmpty.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            mAdapter.notifyItemRemoved(position)
                        }
                    }
                },{
                    runOnUiThread {
                        dismissLoading()
                        showNetworkActionError(it)
                    }
                }
            )
        }
        recyclerView.adapter = mAdapter
    }

    private fun initLoadMore() {
        mAdapter.loadMoreModule.setOnLoadMoreListener(OnLoadMoreListener {
            loadMore()
        })
        mAdapter.loadMoreModule.isAutoLoadMore = true
    }

    private fun refresh() {
        pageInfo.reset()
        showLoading()
        getData()
    }

    private fun loadMore() {
        getData()
    }

    private fun getData(){
        MyApplication.alarmManager.getDeviceDetailAlarm(
            mDeviceId,
            pageInfo.page,20,mUserId,mToken,
            successBack = {
            runOnUiThread {
                dismissLoading()
                mAdapter.loadMoreModule.isEnableLoadMore = true
                if (pageInfo.isFirstPage()){
                    val dataSize = it.data?.size ?:0
                    if (dataSize <= 0){
                        tvEmpty.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }else{
                        tvEmpty.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        mAdapter.setList(it.data )
                        updateUnread(it.data?.get(0)?.propertyName,it.data?.get(0)?.reportedAt)
                    }
                }else{
                    it.data?.let { safeData->
                        mAdapter.addData(safeData)
                        if (safeData.isNotEmpty()) {
                            updateUnread(safeData[0].propertyName,safeData[0].reportedAt)
                        }
                    }
                }
                if ((it.data?.size ?:0) < 20){
                    mAdapter.loadMoreModule.loadMoreEnd(true)
                }else{
                    mAdapter.loadMoreModule.loadMoreComplete()
                }
                pageInfo.nextPage()
            }
        },
        failBack = {
            runOnUiThread {
                dismissLoading()
                showNetworkActionError(it)
                mAdapter.loadMoreModule.isEnableLoadMore = true
                mAdapter.loadMoreModule.loadMoreFail()
            }
        })

    }

    fun updateUnread(propertyName: String?,reportAt : String?){
        if ((MyApplication.alarmManager.unReadData?.lockUnreadNum?:0) > 0) {
            MyApplication.alarmManager.updateUnread(
                arrayOf(UnReadInfo(mDeviceId,propertyName?:"",reportAt?:"",true)).toMutableList(),
                mUserId,mToken,{ }
            )
        }
    }

    class PageInfo {
        var page: Int = 1
        fun nextPage() {
            page++
        }
        fun reset() {
            page = 1
        }

        fun isFirstPage(): Boolean {
            return page == 1
        }
    }
}
