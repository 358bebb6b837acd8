/*
 * Lets the user choose one guard setting for the first device listed under "security" and saves it
 * through the mode manager. onCreate finds that device and builds one InfraredStatus row for each
 * entry in its "guard" property's translate list. The row whose value equals the stored status
 * starts checked. A tap records selectPosition and makes that row the only checked one. The
 * toolbar's complete action saves the tapped value and returns RESULT_OK, but without a tap it
 * finishes with no result set, even if a row was pre-checked.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.InfraredStatus
import com.rentatro.smarthome.beans.template.Device

class SelectInfraredSettingActivity : BaseActivity() {

    private val onMenuItemClickListener =
        Toolbar.OnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_scene_complete -> {
                    if (selectPosition!=null){
                        val position = selectPosition!!
                        // Rows exist only when the device was found, so a set selectPosition means
                        // infraredDevice is non-null here.
                        MyApplication.modeManager.saveInfraredStatus(infraredDevice,mInfraredStatus[position].value)
                        if (intent.hasExtra("type")) {
                            val intent = Intent()
                            intent.putExtra("type", getIntent().getIntExtra("type", 0))
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        } else {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }else{
                        finish()
                    }

                }
            }
            // Returning true marks the click as handled for every menu item, not only the complete
            // action.
            true
        }

    private lateinit var  mAdapter : InfraredSettingAdapter
    /**
     * Stays null until a row is tapped, and is always null when the list is empty.
     */
    var selectPosition : Int?=null
    private lateinit var rlPropertyList : RecyclerView
    private var mInfraredStatus = mutableListOf<InfraredStatus>()
    private var infraredDevice : Device?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, onCreate stops before any layout, toolbar or listener is
        // set.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_select_infrared_setting)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.select_infrared_setting),true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        rlPropertyList = findViewById(R.id.rl_property_list)
        rlPropertyList.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this,R.drawable.list_divider_bf_1)!!)
        rlPropertyList.addItemDecoration(dividerItemDecoration)
        mAdapter = InfraredSettingAdapter()
        mAdapter.setOnItemClickListener(object : OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
               selectPosition= position
               // Clearing every other row's flag keeps at most one row checked. For example,
               // tapping row 2 of 3 leaves only index 2 true.
               for ((index, infraredStatus) in mInfraredStatus.withIndex()){
                   infraredStatus.check = (index == position)
               }
                // Redraws all rows so both the old and the new check marks update.
                adapter.notifyDataSetChanged()
            }

        })
        rlPropertyList.adapter = mAdapter
        val securityDeviceList = MyApplication.deviceManager.deviceTypeMap["security"]

        // Only the first id in the "security" list is used, and the deviceMap lookup may still
        // return null.
        val device = if (securityDeviceList!=null && securityDeviceList[0]!=null){MyApplication.deviceManager.deviceMap[securityDeviceList[0]]}  else null
        infraredDevice = device
        if (device!=null){
            val modeManager = MyApplication.modeManager
            val infraredStatus1 = modeManager.getInfraredStatus(device)
            val properties = device.properties
            if (properties!=null){
                val guard = properties["guard"]
                if (guard!=null){
                    val translate = guard.translate
                    // The zh_CN text becomes the row label and the value is what gets saved. If
                    // the stored status equals the second entry's value, only the second row
                    // starts checked. A null stored status leaves every row unchecked.
                    translate?.forEachIndexed{index, translate ->
                        mInfraredStatus.add(
                            InfraredStatus(
                                translate.zh_CN,
                                translate.value,
                                if (infraredStatus1!=null && translate.value == infraredStatus1){
                                    true
                                }else{
                                    false
                                }

                            )
                        )
                    }
                }
            }

        }

        // With no device, no properties or no guard translate list, this sets an empty list.
        mAdapter.setList(mInfraredStatus)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.scene_complete, menu)
        // The inflated menu supplies action_scene_complete, which the toolbar listener handles.
        return super.onCreateOptionsMenu(menu)
    }
}
