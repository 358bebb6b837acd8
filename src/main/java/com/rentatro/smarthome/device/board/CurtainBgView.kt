/*
 * Shows a curtain background picture on the device board, choosing between two drawables by the
 * curtain type the device manager reports. initData must be called before the icon is set; until
 * then the layout's default is shown.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device

class CurtainBgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : DeviceCustomView(context, attrs, defStyleAttr) {
    var available = false
    init{
        initView()
    }

    private fun initView(){
        val v=View.inflate(context,R.layout.device_board_curtain_bg,this)
        mView=v
    }

    override fun initData(device: Device) {
        super.initData(device)
        val curtainType=MyApplication.deviceManager.getCurtainType(this.device)
        // Only the exact type "operate" gets the operate drawable; any other value, including
        // null, gets the position drawable.
        if(curtainType=="operate"){
            val ivCurtain=findViewById<ImageView>(R.id.curtainIcon)
            ivCurtain.setBackgroundResource(R.drawable.device_board_curtain_operate)
        }else{
            val ivCurtain=findViewById<ImageView>(R.id.curtainIcon)
            ivCurtain.setBackgroundResource(R.drawable.device_board_curtain_position)
        }
    }
}
