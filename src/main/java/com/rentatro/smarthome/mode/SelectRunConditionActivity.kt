/*
 * Lets the user choose how a mode is triggered and hands that choice back to the screen that
 * opened it. The manual row saves its choice through modeManager and returns at once. The
 * room-environment, device-status and timer rows each open another screen for a result. When that
 * screen returns RESULT_OK, its Intent becomes this screen's own result unchanged and the screen
 * closes. While the saved run type is "condition", the manual and timer rows are greyed out and
 * disabled.
 */
package com.rentatro.smarthome.mode

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity

class SelectRunConditionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, onCreate stops here, before any layout, toolbar or listener
        // is set up.
        if (SingleInstanceActivity.register(this) == null) return
        setContentView(R.layout.activity_select_run_condition)

        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.select_run_condition), true)
        setView()
        setClickListener()
    }

    private fun setView() {
        val tv_manual = findViewById<TextView>(R.id.tv_manual)
        val rl_manual = findViewById<RelativeLayout>(R.id.rl_manual)
        // runType is read once, when the screen is built. Disabling the RelativeLayout is what
        // stops its click listener below from running; the grey text colour only shows that state.
        if (MyApplication.modeManager.runType == "condition") {
            tv_manual.setTextColor(ContextCompat.getColor(this, R.color.black_999))
            rl_manual.isEnabled = false
        } else {
            tv_manual.setTextColor(ContextCompat.getColor(this, R.color.black_333333))
            rl_manual.isEnabled = true
        }

        val tv_timer = findViewById<TextView>(R.id.tv_timer)
        val rl_timer = findViewById<RelativeLayout>(R.id.rl_timer)
        if (MyApplication.modeManager.runType == "condition") {
            tv_timer.setTextColor(ContextCompat.getColor(this, R.color.black_999))
            rl_timer.isEnabled = false
        } else {
            tv_timer.setTextColor(ContextCompat.getColor(this, R.color.black_333333))
            rl_timer.isEnabled = true
        }
    }

    private fun setClickListener() {
        findViewById<RelativeLayout>(R.id.rl_manual).setOnClickListener {
            // Manual needs no further screen. The run type is saved together with saveEveryDay and
            // saveAllDay, and the result carries type 309 for the caller to read.
            MyApplication.modeManager.saveRunType("manual")
            MyApplication.modeManager.saveEveryDay()
            MyApplication.modeManager.saveAllDay()
            val intent = Intent()
            intent.putExtra("type", 309)
            setResult(RESULT_OK, intent)
            finish()
        }

        findViewById<RelativeLayout>(R.id.ll_room_env_change).setOnClickListener {
            val intent = Intent(this, SelectRoomEnvChangeActivity::class.java)
            // This row and the device-status row share request code 308, so onActivityResult
            // treats their results the same way without telling them apart.
            startActivityForResult(intent, 308)
        }

        findViewById<RelativeLayout>(R.id.rl_device_status_change).setOnClickListener {
            val intent = Intent(this, SelectDeviceActivity::class.java)
            intent.putExtra("type", 313)
            startActivityForResult(intent, 308)
        }

        findViewById<RelativeLayout>(R.id.rl_timer).setOnClickListener {
            val intent = Intent(this, TimerActivity::class.java)
            intent.putExtra("type", 302)
            startActivityForResult(intent, ModeEditActivity.SET_TIMER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are passed on, and the child's data Intent, which may be null, is
        // used as is. A cancelled child leaves this screen open so that another condition can be
        // picked.
        if (resultCode == RESULT_OK && requestCode == ModeEditActivity.SET_TIMER) {
            //选择定时
            setResult(RESULT_OK, data)
            finish()
        } else if (resultCode == RESULT_OK && requestCode == 308) {
            setResult(RESULT_OK, data)
            finish()
        }
    }
}
