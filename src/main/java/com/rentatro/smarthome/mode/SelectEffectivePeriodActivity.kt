/*
 * Lets the user pick when a mode takes effect: a repeat cycle, an all-day switch, and start and
 * end times, all read from and saved through MyApplication.modeManager. setView loads the saved
 * values into the fields and views. The period row opens FrequencyActivity, and onActivityResult
 * replaces currentModeRepeatUI. The time rows open TimeDialog, which writes start or end. The
 * toolbar's complete action checks that a cycle, start and end are present, saves them with
 * saveEffectTimer and finishes with RESULT_OK.
 */
package com.rentatro.smarthome.mode

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.ModeRepeatUI
import com.rentatro.smarthome.mode.dialog.TimeDialog
import com.rentatro.smarthome.util.TimeUtil

import java.text.SimpleDateFormat
import java.util.Locale

class SelectEffectivePeriodActivity : BaseActivity(), View.OnClickListener {
    /**
     * 周期
     */
    private lateinit var tvPeriod: TextView

    /**
     * 全天模式
     */
    private lateinit var llAllDayOpen: LinearLayout
    private lateinit var llAllDayClose: LinearLayout
    private lateinit var btAllDayOpen: Button
    private lateinit var btAllDayClose: Button
    /**
     * When true, taps on the start and end rows do nothing. setView derives it from the stored
     * start and end, and onClick changes it.
     */
    var isAllDay: Boolean = false

    /**
     * 生效时段
     */
    var start: String? = null
    lateinit var tvStart: TextView
    /**
     * start and end hold the time strings passed to and returned from TimeDialog and later given
     * to saveEffectTimer; a null in either blocks completion with a toast.
     */
    var end: String? = null
    lateinit var tvEnd: TextView
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

    /**
     * Null means no cycle is chosen. setView and onActivityResult set it, and its list index is
     * sent to FrequencyActivity.
     */
    private var currentModeRepeatUI: ModeRepeatUI? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_effective_period)
        val window: Window = window
        window.statusBarColor = ContextCompat.getColor(
            this,
            R.color.white
        )
        setLightStatusBar()
        setLightToolBar(getString(R.string.select_effective_period), true)
        // Menu clicks are handled by this toolbar listener; onCreateOptionsMenu only inflates the
        // menu that supplies action_scene_complete.
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        // initView must run before setView, because setView writes to lateinit views that would
        // otherwise throw UninitializedPropertyAccessException.
        initView()
        setView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.scene_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener =
        object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (item.itemId == R.id.action_scene_complete) {
                    // A weekly cycle whose extra list is empty counts as no cycle, so it is
                    // refused like a null one.
                    if (currentModeRepeatUI == null || (currentModeRepeatUI?.repeat?.frequency == "weekly" && currentModeRepeatUI?.repeat?.extra?.size == 0)) {
                        Toast.makeText(this@SelectEffectivePeriodActivity, "请选择周期", Toast.LENGTH_SHORT)
                            .show()
                        return true
                    }
                    if (start == null) {
                        Toast.makeText(this@SelectEffectivePeriodActivity, "请选择开启时间", Toast.LENGTH_SHORT)
                            .show()
                        return true
                    }
                    if (end == null) {
                        Toast.makeText(this@SelectEffectivePeriodActivity, "请选择结束时间", Toast.LENGTH_SHORT)
                            .show()
                        return true
                    }
                    if (start != null && end != null && currentModeRepeatUI != null) {
                        // Only reached once cycle, start and end are all non-null, so the !! here
                        // cannot fail on those checks; RESULT_OK tells the caller that new values
                        // were saved.
                        MyApplication.modeManager.saveEffectTimer(
                            start!!, end!!,
                            currentModeRepeatUI?.repeat!!
                        )
                        setResult(RESULT_OK)
                        finish()
                    }
                }
                // Every menu item click is consumed, including ones other than complete.
                return true
            }
        }

    private fun initView() {
        findViewById<LinearLayout>(R.id.ll_period).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(
                    this@SelectEffectivePeriodActivity,
                    FrequencyActivity::class.java
                )
                intent.putExtra("type", 312)
                // The index is sent minus one; for example index 3 sends 2. If currentModeRepeatUI
                // is not found, indexOf gives -1 and -2 is sent.
                intent.putExtra(
                    "position",
                    MyApplication.modeManager.getModeRepeatUIList().indexOf(
                        currentModeRepeatUI
                    ) - 1
                )
                // The chosen cycle comes back in onActivityResult under the same SET_FREQUENCY
                // request code.
                startActivityForResult(intent, ModeEditActivity.SET_FREQUENCY)
            }

        })
        tvPeriod = findViewById<TextView>(R.id.tv_period)
        llAllDayOpen = findViewById<LinearLayout>(R.id.ll_open)
        llAllDayClose = findViewById<LinearLayout>(R.id.ll_close)
        btAllDayOpen = findViewById<Button>(R.id.bt_open)
        btAllDayClose = findViewById<Button>(R.id.bt_close)
        llAllDayOpen.setOnClickListener(this)
        llAllDayClose.setOnClickListener(this)
        btAllDayOpen.setOnClickListener(this)
        btAllDayClose.setOnClickListener(this)

        findViewById<LinearLayout>(R.id.ll_start).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // In all-day mode the time row ignores taps, so start stays as loaded or saved.
                if (!isAllDay) {
                    removeFragmentByTag("TimeDialog")
                    val bundle = Bundle()
                    // The current start is handed to the dialog as its initial value, and
                    // onConfirm replaces both the field and the shown text.
                    bundle.putString("start", start)
                    val dialog = TimeDialog()
                    dialog.setConfirmListener(object : TimeDialog.OnConfirmListener {
                        override fun onConfirm(timeStr: String?) {
                            start = timeStr
                            tvStart.text = TimeUtil.getLocalDateTime(timeStr, 11, 16)
                            dialog.dismiss()
                        }
                    })
                    dialog.arguments = bundle
                    dialog.show(supportFragmentManager, "TimeDialog")
                }

            }
        })
        tvStart = findViewById<TextView>(R.id.tv_start)
        findViewById<LinearLayout>(R.id.ll_end).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isAllDay) {
                    removeFragmentByTag("TimeDialog")
                    val bundle = Bundle()
                    // The dialog reads its initial time under the key start for both rows, so here
                    // that key carries end.
                    bundle.putString("start", end)
                    val dialog = TimeDialog()
                    dialog.setConfirmListener(object : TimeDialog.OnConfirmListener {
                        override fun onConfirm(timeStr: String?) {
                            end = timeStr
                            tvEnd.text = TimeUtil.getLocalDateTime(timeStr, 11, 16)
                            dialog.dismiss()
                        }
                    })
                    dialog.arguments = bundle
                    dialog.show(supportFragmentManager, "TimeDialog")
                }
            }
        })
        tvEnd = findViewById<TextView>(R.id.tv_end)
    }

    /**
     * Reloads cycle, start, end and all-day state from modeManager, so calling it again discards
     * any edits not yet saved.
     */
    fun setView() {
        //设置周期
        currentModeRepeatUI = MyApplication.modeManager.getTimerRepeatUIData(
            MyApplication.modeManager.getEffectRepeat()
        )
        tvPeriod.setText(
            MyApplication.modeManager.getTimerRepeatStr(currentModeRepeatUI)
        )
        //设置全天模式
        start = MyApplication.modeManager.getEffectStart()
        end = MyApplication.modeManager.getEffectEnd()
        // All-day is not stored on its own here; it is worked out from the stored start and end,
        // and setTimeColor then follows it.
        isAllDay = MyApplication.modeManager.isAllDay(start, end)
        setTimeColor()
        //设置生效时段
        tvStart.text = TimeUtil.getLocalDateTime(start, 11, 16)
        tvEnd.text = TimeUtil.getLocalDateTime(end, 11, 16)
    }

    /**
     * Selects the open or close button to match isAllDay, and grays both time texts in all-day
     * mode. It must run after every change to isAllDay so the views match the field.
     */
    fun setTimeColor() {
        if (isAllDay) {
            //全天模式
            btAllDayOpen.isSelected = true
            btAllDayClose.isSelected = false
            tvStart.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.darker_gray
                )
            )
            tvEnd.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.darker_gray
                )
            )
        } else {
            btAllDayOpen.isSelected = false
            btAllDayClose.isSelected = true
            tvStart.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.gray_666666
                )
            )
            tvEnd.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.gray_666666
                )
            )
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful SET_FREQUENCY result that carries position is used; any other result
        // leaves the current cycle unchanged.
        if (requestCode == ModeEditActivity.SET_FREQUENCY && resultCode == RESULT_OK && data != null && data.hasExtra("position")) {
            val position = data.getIntExtra("position", 0)
            // Position 4 is handled on its own: its repeat is rebuilt through getTimerRepeatUIData
            // and labelled with getTimerRepeatStr. Every other position uses the list entry as is,
            // labelled from its title resource.
            if (position == 4) {
                currentModeRepeatUI =
                    MyApplication.modeManager.getTimerRepeatUIData(
                        MyApplication.modeManager.getModeRepeatUIList().get(position).repeat
                    )
                tvPeriod.setText(
                    MyApplication.modeManager.getTimerRepeatStr(
                        currentModeRepeatUI
                    )
                )
            } else {
                currentModeRepeatUI = MyApplication.modeManager.getModeRepeatUIList().get(
                    position
                )
                if (currentModeRepeatUI != null) {
                    // title is a string resource id; the !! throws if the entry has no title.
                    val repeat: Int = currentModeRepeatUI?.title!!
                    tvPeriod.text = getString(repeat)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.ll_open
            || v?.id == R.id.ll_close
            || v?.id == R.id.bt_open
            || v?.id == R.id.bt_close
        ) {
            // The open views turn all-day on and the close views turn it off; a tap on the side
            // already selected changes nothing.
            val allDay = v?.id == R.id.ll_open || v?.id == R.id.bt_open
            if (allDay == isAllDay) return
            isAllDay = allDay
            if (isAllDay) {
                // All-day is saved immediately and taken into start and end, which the complete
                // action saves. Turning it off saves nothing, and the fields keep their values.
                MyApplication.modeManager.saveAllDay()
                start = MyApplication.modeManager.getEffectStart()
                end = MyApplication.modeManager.getEffectEnd()
            }
            // Runs after either change, so the buttons and text colors follow the new isAllDay;
            // the time texts themselves are not rewritten here.
            setTimeColor()
        }
    }
}
