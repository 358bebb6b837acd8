/*
 * Offers the kinds of run action a mode can take, each opening a picker with request code 306. Any
 * RESULT_OK for 306 is forwarded with its data, and this screen then finishes. The open and close
 * rows both start SelectDeviceTypeActivity for the "switch" property and differ only in value and
 * title. The infrared row is hidden unless the first "security" device exists. It only opens
 * SelectInfraredSettingActivity while the mode manager holds no infrared status for that device.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity

class SelectRunActionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, nothing is inflated or wired.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_select_run_action)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.select_run_action),true)
        val rlOpenDeviceType = findViewById<RelativeLayout>(R.id.rl_open_device_type)
        rlOpenDeviceType.setOnClickListener {
            val intent = Intent(this, SelectDeviceTypeActivity::class.java).apply {
                putExtra("propName", "switch")
                // A value of 1 marks this as the open action; the close row below sends 0.
                putExtra("propValue", 1)
                putExtra("title", getString(R.string.select_open_device_type))
                putExtra("type", 305)
            }
            startActivityForResult(intent,306)
        }
        val rlCloseDeviceType = findViewById<RelativeLayout>(R.id.rl_close_device_type)
        rlCloseDeviceType.setOnClickListener {
            val intent = Intent(this, SelectDeviceTypeActivity::class.java).apply {
                putExtra("propName", "switch")
                putExtra("propValue", 0)
                putExtra("title", getString(R.string.select_close_device_type))
                putExtra("type", 305)
            }
            startActivityForResult(intent,306)
        }
        val rlControlDeviceStatus = findViewById<RelativeLayout>(R.id.rl_control_device_status)
        rlControlDeviceStatus.setOnClickListener {
            // Type 300 is the only extra this picker gets, with no property name or value.
            val intent = Intent(this, SelectDeviceActivity::class.java).apply {
                putExtra("type", 300)
            }
            startActivityForResult(intent,306)
        }
        val rlInfraredSetting = findViewById<RelativeLayout>(R.id.rl_infrared_setting)
        val tvInfrareCrSetting = findViewById<TextView>(R.id.tv_infrared_setting)
        val securityDeviceList = MyApplication.deviceManager.deviceTypeMap["security"]

        // This is the same first-device lookup SelectInfraredSettingActivity uses, so the row's
        // visibility matches whether that screen would have a device.
        val device = if (securityDeviceList!=null && securityDeviceList[0]!=null){MyApplication.deviceManager.deviceMap[securityDeviceList[0]]}  else null
        if (device == null){
            rlInfraredSetting.visibility = View.GONE
        }else{
            rlInfraredSetting.visibility = View.VISIBLE
            val infraredStatus = MyApplication.modeManager.getInfraredStatus(device)

            if (infraredStatus==null){
                tvInfrareCrSetting.setTextColor(ContextCompat.getColor(this,R.color.black_333333))
                rlInfraredSetting.setOnClickListener {
                    val intent = Intent(this, SelectInfraredSettingActivity::class.java).apply {
                        // SelectInfraredSettingActivity echoes this 316 back in its result data,
                        // which then passes through onActivityResult here.
                        putExtra("type", 316)
                    }
                    startActivityForResult(intent,306)
                }
            }else{
                // With a status already stored, the row gets grey text and no click listener, so
                // tapping it does nothing.
                tvInfrareCrSetting.setTextColor(ContextCompat.getColor(this,R.color.black_999))
            }
        }


    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode== Activity.RESULT_OK){
            when(requestCode) {
                306 -> {
                    // All four rows share request 306, so the caller can tell them apart only
                    // through what data carries, such as the echoed "type".
                    setResult(Activity.RESULT_OK,data)
                    finish()
                }
            }
        }
    }
}
