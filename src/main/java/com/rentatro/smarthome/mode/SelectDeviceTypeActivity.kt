/*
 * Lets the user tick device types for a scene mode and saves the ticked ones. On creation it loads
 * candidate types through MyApplication.modeManager.filterDeviceType from the propName and
 * propValue extras, keeps them in deviceTypeList and shows them in a list whose rows toggle a
 * checked flag. The toolbar's complete action passes the checked subset to saveOpsGroups and, once
 * that calls back, closes with RESULT_OK.
 */
package com.rentatro.smarthome.mode

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.DeviceTypeWithCheckedStatus

class SelectDeviceTypeActivity : BaseActivity() {

    companion object {
        const val PROP_NAME = "propName"
        const val PROP_VALUE = "propValue"
    }

    private lateinit var rlDeviceTypeList: RecyclerView

    // 筛选出的数据
    private var deviceTypeList: List<DeviceTypeWithCheckedStatus> = ArrayList()

    // 菜单栏按钮监听
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener =
        Toolbar.OnMenuItemClickListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                // Only this menu item is handled; the propName extra must be present, and a
                // missing propValue falls back to 0.
                R.id.action_scene_complete -> {
                    showLoading()
                    val prop = intent.getStringExtra(PROP_NAME)!!
                    val sceneId = intent.getIntExtra(PROP_VALUE, 0)
                    MyApplication.modeManager.saveOpsGroups(
                        prop,
                        sceneId,
                        deviceTypeList.filter { item -> item.checked }.toMutableList()
                    ) { runOnUiThread {
                        dismissLoading()
                        // A "type" extra from the launching intent is copied into the result
                        // intent; without it the result carries no data.
                        if (intent.hasExtra("type")) {
                            val resultIntent = Intent().apply {
                                putExtra("type", intent.getIntExtra("type", 0))
                            }
                            setResult(RESULT_OK, resultIntent)
                            finish()
                        } else {
                            setResult(RESULT_OK)
                            finish()
                        }
                    } }
                }
            }
            // Returning true marks every menu click as consumed, including ids not matched above.
            true
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 解决Activity启动多个实例的问题
        val uuid = SingleInstanceActivity.register(this)
        // A null uuid from SingleInstanceActivity.register skips all setup, so no layout, toolbar
        // listener or list is created.
        if (uuid != null) {
            setContentView(R.layout.activity_select_device_type)
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            setLightStatusBar() // 状态栏设置亮色
            if (intent.hasExtra("title")) {
                setLightToolBar(intent.getStringExtra("title"), true)
            }
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)

            initView()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scene_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun initView() {
        rlDeviceTypeList = findViewById(R.id.rl_device_type)
        rlDeviceTypeList.layoutManager = LinearLayoutManager(this)
        // 添加分隔线
        val deviceTypeListDivider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        deviceTypeListDivider.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_bf_1)!!)
        rlDeviceTypeList.addItemDecoration(deviceTypeListDivider)

        // 设置适配器
        val sceneListAdapter = SelectDeviceTypeAdapter().apply {
            // Tapping a row flips its checked flag in deviceTypeList and rebinds only that row,
            // which shows or hides its check icon; e.g. an unchecked row at position 2 becomes
            // checked.
            setOnItemClickListener{ _, _, position ->
                deviceTypeList[position].checked = !deviceTypeList[position].checked
                notifyItemChanged(position)
            }
        }
        rlDeviceTypeList.adapter = sceneListAdapter

        // The list is loaded only when both extras are present; otherwise deviceTypeList stays
        // empty and completing saves an empty selection.
        if (intent.hasExtra(PROP_NAME) && intent.hasExtra(PROP_VALUE)) {
            showLoading()
            val prop = intent.getStringExtra(PROP_NAME)!!
            MyApplication.modeManager.filterDeviceType(prop, intent.getIntExtra(PROP_VALUE, 0)) {
                // The callback's thread is not assumed, so UI changes are posted to the main
                // thread; the returned list replaces deviceTypeList before the adapter gets it,
                // keeping tap positions aligned with the shown rows.
                runOnUiThread {
                    dismissLoading()
                    deviceTypeList = it
                    sceneListAdapter.setList(deviceTypeList)
                }
            }
        }
    }
}
