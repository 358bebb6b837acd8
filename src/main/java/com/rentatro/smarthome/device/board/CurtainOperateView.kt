/*
 * Gives a curtain open, pause and close buttons that send the device's own value for each action
 * as an "operate" command. initData chooses whether the online button row or the offline text is
 * shown. The buttons act only outside mode edit.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device

class CurtainOperateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : DeviceCustomView(context, attrs, defStyleAttr) {
    var available = false
    init{
        initView()
    }

    private fun initView(){
        val v=View.inflate(context,R.layout.device_board_curtain_operate,this)
        mView=v

        // Each button looks up its key ("open", "stop" or "close") in the operate property's
        // translate list and sends the matching value. If the property or key is missing, nothing
        // is sent.
        findViewById<TextView>(R.id.curtainOperateOpen).setOnClickListener {
            if(!isModeEdit){
                val openVal=device.properties?.get("operate")?.translate?.
                firstOrNull { it.key=="open"}?.value
                openVal?.let { v->
                    (context as BaseActivity).sendDeviceCommand(this.device, mutableListOf(CmdProperty("operate",v)))
                }
            }
        }

        findViewById<TextView>(R.id.curtainOperatePause).setOnClickListener {
            if(!isModeEdit){
                val openVal=device.properties?.get("operate")?.translate?.
                firstOrNull { it.key=="stop"}?.value
                openVal?.let { v->
                    (context as BaseActivity).sendDeviceCommand(this.device, mutableListOf(CmdProperty("operate",v)))
                }
            }
        }

        findViewById<TextView>(R.id.curtainOperateClose).setOnClickListener {
            if(!isModeEdit){
                val openVal=device.properties?.get("operate")?.translate?.
                firstOrNull { it.key=="close"}?.value
                openVal?.let { v->
                    (context as BaseActivity).sendDeviceCommand(this.device, mutableListOf(CmdProperty("operate",v)))
                }
            }
        }
    }

    override fun initData(data: Device, edit: Boolean) {
        super.initData(data, edit)
        //设置可用
        available=this.device.connection==1
        // Online shows the button row and hides the offline text; otherwise the reverse.
        if(available){
            findViewById<LinearLayout>(R.id.llOnline).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tvOffline).visibility=View.GONE
        }else{
            findViewById<LinearLayout>(R.id.llOnline).visibility=View.GONE
            findViewById<TextView>(R.id.tvOffline).visibility=View.VISIBLE
        }
    }
}
