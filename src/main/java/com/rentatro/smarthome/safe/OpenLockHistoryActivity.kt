/*
 * Shows the unlock records of one door lock in a list. onCreate reads the user ID, token and home
 * ID through SPUtils, builds the list in initView, then takes the "position" intent extra as an
 * index into the device manager's "lock" entry and uses that element as the key into deviceMap to
 * get the lock Device. getData sends the credentials and the lock's _id to
 * OpenLockHistoryViewModel, whose callbacks either fill the adapter or show the empty hint. The
 * views and adapter must exist before getData runs, because its callbacks use them directly.
 */
package com.rentatro.smarthome.safe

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
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.util.SPUtils

/**
 * 开锁记录 Activity
 * 该 Activity 用于查看门锁的开锁记录
 */
class OpenLockHistoryActivity : BaseActivity() {

    // 定义各种需要的变量
    private lateinit var openLockHistoryViewModel: OpenLockHistoryViewModel // ViewModel
    private lateinit var rlOpenLock: RecyclerView // 开锁记录列表
    private lateinit var tvEmpty: TextView // 空数据提示
    private lateinit var mAdapter: OpenLockRecordAdapter // 开锁记录适配器
    private lateinit var userId2: String // 用户 ID
    private lateinit var token: String // Token
    private lateinit var homeId: String // 家庭 ID
    private lateinit var mLockInfo: Device // 门锁设备信息
    /**
     * Stays -1 if the intent carries no "position" extra; otherwise it is the index of this lock
     * in the device manager's "lock" entry.
     */
    private var mPosition = -1 // 列表位置

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 注册活动，返回 null 时不再继续
        SingleInstanceActivity.register(this) ?: return
        // 设置布局
        setContentView(R.layout.activity_open_lock_history)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.open_lock_record), true)
        // 初始化 ViewModel
        openLockHistoryViewModel = ViewModelProvider(this).get(OpenLockHistoryViewModel::class.java)
        // These three stored values are sent unchanged with the record request in getData; a
        // missing key yields the empty default.
        userId2 = SPUtils.get(this, "userId", "") as String
        token = SPUtils.get(this, "token", "") as String
        homeId = SPUtils.get(this, "homeId", "") as String
        // Must run before getData, since the request callbacks write to rlOpenLock, tvEmpty and
        // mAdapter without further checks.
        initView()
        // 获取门锁在门锁列表中的位置
        mPosition = intent.getIntExtra("position", -1)
        // 获取门锁设备信息
        mLockInfo = MyApplication.deviceManager.deviceMap
            .get(MyApplication.deviceManager.deviceTypeMap["lock"]?.get(mPosition))!!
        // 获取开锁记录数据
        getData()
    }

    /**
     * 获取开锁记录数据
     */
    private fun getData() {
        // The loading indicator is shown here and dismissed in both callbacks, so it closes
        // whether the request succeeds or fails.
        showLoading()
        openLockHistoryViewModel.getLockRecord(
            userId2, token, homeId, mLockInfo._id ?: "",
            successCallback = {
                dismissLoading()
                if (it.size > 0) {
                    // A non-empty result hides the hint, shows the list and replaces the adapter's
                    // items with the new records.
                    tvEmpty.visibility = View.GONE
                    rlOpenLock.visibility = View.VISIBLE
                    mAdapter.setList(it)
                } else {
                    // An empty result shows the hint and hides the list; the adapter is not
                    // touched, so it keeps any items it already had.
                    tvEmpty.visibility = View.VISIBLE
                    rlOpenLock.visibility = View.GONE
                }
            },
            errorCallback = {
                Toast.makeText(this@OpenLockHistoryActivity, it, Toast.LENGTH_SHORT).show()
                dismissLoading()
            }
        )
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        // 初始化 RecyclerView
        rlOpenLock = findViewById(R.id.rl_open_lock_record)
        tvEmpty = findViewById(R.id.tv_empty)
        rlOpenLock.layoutManager = LinearLayoutManager(this)
        mAdapter = OpenLockRecordAdapter()
        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The drawable is non-null asserted, so a missing resource stops initView with an
        // exception.
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_f5_1)!!)
        // Adds a vertical-orientation divider between rows before the adapter is attached.
        rlOpenLock.addItemDecoration(divider)
        rlOpenLock.adapter = mAdapter
    }
}
