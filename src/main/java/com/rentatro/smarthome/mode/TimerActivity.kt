/*
 * Edits a timer trigger, which is made of a repeat choice and a start time held as a UTC string.
 * Both values are first loaded from modeManager's saved timer. They are then changed through
 * FrequencyActivity, which reports back in onActivityResult, and through TimeDialog, which reports
 * back in its confirm callback. The toolbar save item checks that both values are present and
 * pushes a past one-time start forward to a future time. It then saves through modeManager and
 * returns RESULT_OK, echoing the caller's "type" extra when the caller sent one.
 */
package com.rentatro.smarthome.mode

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.ModeRepeatUI
import com.rentatro.smarthome.mode.dialog.TimeDialog
import com.rentatro.smarthome.util.TimeUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimerActivity : BaseActivity() {
    private lateinit var tvFrequency: TextView
    lateinit var tvTime: TextView
    /**
     * The chosen start as a UTC string. null means no time has been chosen yet, and "0" is treated
     * as no time when the label is shown.
     */
    var start: String? = null
    /**
     * The repeat choice that is currently shown. Saving is refused while it is null, or while it
     * is weekly with an empty extra.
     */
    private var currentModeRepeatUI: ModeRepeatUI? = null

    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener =
        object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (item.itemId == R.id.action_scene_complete) {
                    //保存
                    if (currentModeRepeatUI == null || (currentModeRepeatUI?.repeat?.frequency == "weekly" && currentModeRepeatUI?.repeat?.extra?.isEmpty() == true)) {
                        Toast.makeText(this@TimerActivity, "请选择重复模式", Toast.LENGTH_SHORT).show()
                    } else if (start == null) {
                        Toast.makeText(this@TimerActivity, "请选择执行时间", Toast.LENGTH_SHORT).show()
                    } else {
                        if (start != null && currentModeRepeatUI != null) {
                            if (currentModeRepeatUI?.repeat?.frequency == "once") {
                                if (!start.isNullOrEmpty()) {
                                    val timestampFromUtcStr: Long =
                                        TimeUtil.getTimestampFromUtcStr(start ?: "")
                                    // A one-time start already in the past is moved forward in
                                    // steps of 86400000 ms (24 h) until it lies in the future.
                                    // For example, 08:00 today saved at 09:00
                                    // becomes 08:00 tomorrow.
                                    if (timestampFromUtcStr < System.currentTimeMillis()) {
                                        // sdf is switched to UTC so that the formatted string uses
                                        // the same zone as the UTC string parsed above. The
                                        // setting stays on the shared sdf field.
                                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"))
                                        val calendar: Calendar = Calendar.getInstance()
                                        // One day is added before the loop test, so a past start
                                        // always moves at least 24 hours forward.
                                        var next: Long = timestampFromUtcStr + 86400000
                                        while (next < System.currentTimeMillis()) {
                                            next += 86400000
                                        }
                                        calendar.setTimeInMillis(next)
                                        val tomorrow: Date = calendar.getTime()
                                        start = sdf.format(tomorrow) // 输出的时间是UTC时间字符串
                                    }
                                }
                            }
                            // Both values are non-null here because of the checks above, and a
                            // "once" start has already been moved forward if needed.
                            MyApplication.modeManager.saveTimer(
                                start!!,
                                currentModeRepeatUI!!.repeat
                            )
                            MyApplication.modeManager.saveEveryDay()
                            MyApplication.modeManager.saveAllDay()
                            // A "type" extra received at launch is returned unchanged. When
                            // SelectRunConditionActivity opens this screen with 302, that value
                            // comes back to it and is then forwarded again.
                            if (intent.hasExtra("type")) {
                                val intent = Intent()
                                intent.putExtra("type", getIntent().getIntExtra("type", 0))
                                setResult(RESULT_OK, intent)
                                finish()
                            } else {
                                setResult(RESULT_OK)
                                finish()
                            }
                        }
                    }
                }
                return true
            }
        }
    /**
     * Declared after the listener but read only inside onMenuItemClick, so it is already
     * initialised by the time any click reaches it.
     */
    val sdf: SimpleDateFormat = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.US
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SingleInstanceActivity.register(this) == null) return
        setContentView(R.layout.activity_timer)

        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.timer), true)
        // Clicks on the save menu item reach onMenuItemClickListener through mToolbar.
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)

        // initView must run before setView, because setView writes into tvFrequency and tvTime,
        // which initView assigns.
        initView()
        setView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scene_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    fun initView() {
        findViewById<LinearLayout>(R.id.ll_frequency).setOnClickListener {
            val intent = Intent(this, FrequencyActivity::class.java)
            intent.putExtra("type", 302)
            intent.putExtra(
                "position",
                MyApplication.modeManager.getModeRepeatUIList().indexOf(currentModeRepeatUI)
            )
            startActivityForResult(intent, ModeEditActivity.SET_FREQUENCY)
        }
        findViewById<LinearLayout>(R.id.ll_run_time).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Any earlier TimeDialog is removed first, so only one is ever attached under this
                // tag.
                removeFragmentByTag("TimeDialog")
                val bundle = Bundle()
                // The dialog receives no "start" argument when no time is set or when the time is
                // "0".
                if (start != null && start != "0") {
                    bundle.putString("start", start)
                }
                val dialog = TimeDialog()
                dialog.setConfirmListener(object : TimeDialog.OnConfirmListener {
                    override fun onConfirm(time: String?) {
                        // The raw UTC string is kept for saving, and only the label shows the
                        // local form.
                        start = time
                        val localtime: String = TimeUtil.getLocalDateTime(time, 11, 16)
                        tvTime.setText(localtime)
                        dialog.dismiss()
                    }
                })
                dialog.arguments = bundle
                dialog.show(supportFragmentManager, "TimeDialog")
            }
        })


        tvFrequency = findViewById(R.id.tv_frequency);
        tvTime = findViewById(R.id.tv_time)
    }

    fun setView() {
        // The repeat choice is rebuilt from modeManager's stored timerRepeat, and start is taken
        // exactly as stored, which may be null.
        currentModeRepeatUI =
            MyApplication.modeManager.getTimerRepeatUIData(MyApplication.modeManager.timerRepeat)
        tvFrequency.text =
            MyApplication.modeManager.getTimerRepeatStr(currentModeRepeatUI)
        val timerStart: String? = MyApplication.modeManager.timerStart
        start = timerStart
        if (timerStart != null && timerStart != "0") {
            val localtime: String = TimeUtil.getLocalDateTime(timerStart, 11, 16)
            tvTime.text = localtime
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ModeEditActivity.SET_FREQUENCY && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("position")) { //选择频率时间
                val intExtra = data.getIntExtra("position", 0)
                // Index 4 is not taken from the list directly: its repeat is passed through
                // getTimerRepeatUIData, and its label comes from getTimerRepeatStr. All other
                // indices use the list entry and its title string resource.
                if (intExtra == 4) {
                    currentModeRepeatUI =
                        MyApplication.modeManager.getTimerRepeatUIData(
                            MyApplication.modeManager.getModeRepeatUIList()[intExtra].repeat
                        )
                    tvFrequency.setText(
                        MyApplication.modeManager.getTimerRepeatStr(currentModeRepeatUI)
                    )
                } else {
                    currentModeRepeatUI =
                        MyApplication.modeManager.getModeRepeatUIList().getOrNull(intExtra)
                    if (currentModeRepeatUI != null) {
                        tvFrequency.setText(getString(currentModeRepeatUI!!.title))
                    }
                }
            }
        }
    }
}
