/*
 * Shows the detail screen for one operation record: three header fields above a list of per-device
 * entries. onCreate first checks SingleInstanceActivity.register and then builds the views and the
 * list adapter. It then looks up the record by the "id" extra in the in-memory map on
 * MyApplication.operateManager and fills the screen from it.
 */
package com.rentatro.smarthome.operate

import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity

class OperateDetailActivity : BaseActivity() {

    private lateinit var tvAction: TextView
    private lateinit var tvCreate: TextView
    private lateinit var tvRole: TextView
    private lateinit var rvDeviceList: RecyclerView
    private lateinit var adapter: OperateDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, onCreate returns before setContentView, so none of the
        // lateinit view fields are assigned.
        if (SingleInstanceActivity.register(this) == null) return
        setContentView(R.layout.activity_operate_detail)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        setToolBar(resources.getString(R.string.operate_record_detail), true)
        tvAction = findViewById(R.id.operate_detail_action)
        tvCreate = findViewById(R.id.operate_detail_create)
        tvRole = findViewById(R.id.operate_detail_role)
        rvDeviceList = findViewById(R.id.device_list)
        rvDeviceList.layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The !! throws if the divider drawable cannot be loaded.
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_bg)!!)
        rvDeviceList.addItemDecoration(itemDecoration)
        adapter = OperateDetailAdapter(this)
        rvDeviceList.adapter = adapter

        // The extra may be null, and the lookup uses it as the key as it is; with no matching
        // entry the header keeps its layout text and the list stays empty.
        val id = intent.getStringExtra("id")
        MyApplication.operateManager.operationUIMap[id]?.let {
            tvAction.text = it.title
            tvCreate.text = it.createTime
            tvRole.text = it.operateUser
            // A null operationDetails leaves the adapter with its initial empty list.
            it.operationDetails?.let {
                adapter.setData(it)
            }
        }
    }
}
