/*
 * Custom frame layout that shows a device's guard property as a three-column grid of options and
 * sends a guard command when one is tapped. setView takes the option list and current value from
 * the device's "guard" property and passes both to InfraredStatusAdapter. A tap looks up the
 * device in the application's device manager by the stored device's id and sends the option's
 * value through the hosting BaseActivity.
 */
package com.rentatro.smarthome.safe

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.GridSpacingItemDecoration
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device

class InfraredView @JvmOverloads constructor( context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var mView: View
    private var mAdapter : InfraredStatusAdapter? = null
    private lateinit var mStatusList : RecyclerView
    private var mDeviceInfo : Device? = null
    init {
        initView()
    }

    private fun initView() {
        mView = View.inflate(context, R.layout.security_infrared,this)
        mStatusList = mView.findViewById(R.id.rl_status_list)
        mStatusList.layoutManager = GridLayoutManager(context,3)
        mAdapter  = InfraredStatusAdapter()
        val spacing = resources.getDimensionPixelSize(R.dimen.infrared_status_spacing)
        mStatusList.addItemDecoration(GridSpacingItemDecoration(3, spacing, spacing, false, 0))
        mStatusList.adapter = mAdapter

    }
    fun setView(device: Device){
        mDeviceInfo = device
        val translateList  = device.properties?.get("guard")?.translate
        // A missing property or value leaves the guard status null.
        val guardStatus = device.properties?.get("guard")?.value?.toInt()
        mAdapter?.setGuardStatus(guardStatus)
        mAdapter?.setList(translateList)
        // The lambda captures this call's translateList, so a click position maps onto the list
        // just shown.
        mAdapter?.setOnItemChildClickListener { _, _, position ->
            sendCommand(translateList?.get(position)?.value?.toString())
        }
    }
    private fun sendCommand(value:String?){
        // Options without a value send nothing.
        if (value == null) return
        val deviceMap = MyApplication.deviceManager.deviceMap
        // Precondition: the view is hosted in a BaseActivity and the device id is present in the
        // device map.
        val device = deviceMap[mDeviceInfo?._id]
         (context as BaseActivity).sendDeviceCommand(device!!, cmdPropertyList = mutableListOf(CmdProperty("guard",value.toInt())))
    }
}
