/*
 * Lets the user choose a time of day and a set of weekdays for a scene timer, then stores both
 * through MyApplication.sceneManager. initView loads any enabled timer's start string and
 * ModeRepeat, shows the start's hour and minute in the TimePicker, and builds seven weekday rows
 * from the repeat's extra list. The picker listener rewrites start on every change, and a row
 * click flips that row's check flag. On confirm, the checked days become extra, the frequency
 * follows from their count, a past one-off start is moved forward, and the timer is saved before
 * the activity finishes with RESULT_OK.
 */
package com.rentatro.smarthome.scene

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.Frequency
import com.rentatro.smarthome.beans.scene.ModeRepeat
import com.rentatro.smarthome.util.TimeUtil
import java.lang.reflect.Field
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SceneEditTimerActivity : BaseActivity() {

    private lateinit var tvShowDate: TextView
    private lateinit var timePicker: TimePicker
    private lateinit var rlFrequency: RecyclerView
    /**
     * Timer start as a UTC string in sdf's pattern; it stays null until initView loads a stored
     * value or formats the current time.
     */
    private var start: String? = null
    private var repeat: ModeRepeat? = null
    private lateinit var system: Resources

    /**
     * Acts only on the confirm item, yet returns true for every item, matched or not.
     */
    private val onMenuItemClickListener =
        Toolbar.OnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.action_scene_confirm -> {
                    // extra is rebuilt from scratch, so days unchecked since loading are dropped,
                    // and the order follows data from Sunday (0) to Saturday (6).
                    repeat?.extra?.clear()
                    data.filter { it.check }
                        .forEach { it ->
                            repeat?.extra?.add(it.value)
                        }
                    // Any checked day makes the timer weekly, and none makes it once. For example,
                    // checking Monday and Friday gives extra [1, 5] and frequency weekly.
                    val size = repeat?.extra?.size ?: 0
                    if (size > 0) {
                        repeat?.frequency = "weekly"
                    } else {
                        repeat?.frequency = "once"
                    }
                    Log.e(TAG, "reapeat:${repeat.toString()}")
                    // Only a one-off start is moved; a weekly start is saved as picked even when
                    // it lies in the past.
                    if (repeat?.frequency == "once") {
                        if (!start.isNullOrEmpty()) {
                            val timestampFromUtcStr =
                                TimeUtil.getTimestampFromUtcStr(start ?: "")
                            if (timestampFromUtcStr < System.currentTimeMillis()) {
                                val calendar = Calendar.getInstance()
                                // A one-off start that has already passed is moved forward exactly
                                // one day. For example, 08:00 UTC today with the clock at 09:00
                                // becomes 08:00 UTC tomorrow. Whole days are added until the start
                                // is no longer in the past, no matter how far
                                // in the past the start is.
                                var next = timestampFromUtcStr + 24 * 3600 * 1000
                                while (next < System.currentTimeMillis()) next += 24 * 3600 * 1000
                                calendar.timeInMillis = next
                                val date = calendar.time
                                // The moved instant is written back in sdf's UTC pattern, the same
                                // form initView parses.
                                start = sdf.format(date)
                            }
                        }
                    }
                    Log.e(TAG, "start:$start")

                    // Saving and closing happen only when both values are set; otherwise the
                    // screen stays open and no result is set.
                    if (start != null && repeat != null) {
                        MyApplication.sceneManager.saveTimer(
                            start!!, repeat!!
                        )
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }
                }
            }
            true
        }

    /**
     * Formats and parses start. Until initView sets it to UTC, it uses the device's default time
     * zone.
     */
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

    /**
     * One Frequency per weekday with values 0 to 6; the adapter shows this same list, so row
     * toggles are what the confirm handler reads.
     */
    private var data: MutableList<Frequency> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When register returns null, setup stops here, leaving no layout, views or toolbar
        // listener.
        val checkRegister = SingleInstanceActivity.register(this)
        if (checkRegister == null) {
            return
        }

        setContentView(R.layout.activity_scene_edit_timer)
        val window = this.window
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.bg_page))
        setToolBar(getString(R.string.scene_edit_title), true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)

        tvShowDate = findViewById(R.id.tv_show_date)
        timePicker = findViewById(R.id.timePicker)
        timePicker.setIs24HourView(false)
        // Must follow the findViewById for timePicker, since the recolouring reaches into its
        // child wheels.
        set_timepicker_text_colour()

        initView()
    }

    private fun initView() {
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // year, month and day are read once from today's date; later time changes keep this date,
        // so a picked time lands on the day the screen was opened.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // A stored timer is loaded only when getTimerEnable returns 1; any other value starts from
        // the current time and an empty once repeat.
        if (MyApplication.sceneManager.getTimerEnable() == 1) {
            start = MyApplication.sceneManager.getTimerStart()
            MyApplication.sceneManager.getTimerRepeat()?.let { repeat = it }
        }

        // With no stored start, the current instant is used and the picker keeps its own default
        // time.
        if (start == null) {
            calendar.time = Date()
            start = sdf.format(calendar.time)
        } else {
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // Parsing in UTC gives the stored instant, and calendar then reads its hour and minute
            // in the device's zone. For example, 01:30 UTC shows as 09:30 on a UTC+8 device.
            calendar.time = sdf.parse(start)
            // The hour and minute properties need API 23; older devices use currentHour and
            // currentMinute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.hour = calendar.get(Calendar.HOUR_OF_DAY)
            } else {
                timePicker.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.minute = calendar.get(Calendar.MINUTE)
            } else {
                timePicker.currentMinute = calendar.get(Calendar.MINUTE)
            }
        }
        if (repeat == null) {
            repeat = ModeRepeat("once", arrayListOf(), "-1")
        }

        timePicker.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(timePicker: TimePicker?, hour: Int, minute: Int) {
                // Turns the local picked time on today's date into a UTC string; 09:30 on a UTC+8
                // device gives 01:30 UTC. Seconds and milliseconds are not reset and carry over
                // from whatever calendar last held.
                calendar.set(year, month, day, hour, minute)
                val date = calendar.time
                start = sdf.format(date)
            }
        })

        rlFrequency = findViewById(R.id.rl_frequency)
        rlFrequency.layoutManager = LinearLayoutManager(this)
        val decoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.list_divider)
        decoration.setDrawable(drawable!!)
        rlFrequency.addItemDecoration(decoration)
        val frequencyAdapter = FrequencyAdapter()
        frequencyAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>, view: View, position: Int
            ) {
                // Flips only this row's flag and redraws that row; nothing is saved until confirm.
                data[position].check = !data[position].check
                frequencyAdapter.notifyItemChanged(position)
            }
        })
        // The adapter is attached before data holds the weekday rows; setNewData below hands it
        // the list.
        rlFrequency.adapter = frequencyAdapter
        // A day is checked when the repeat's extra list contains its value, so extra [1, 5] checks
        // Monday and Friday. data is reassigned here, and the click listener and confirm handler
        // both read this new list.
        data = mutableListOf(
            Frequency(R.string.sunday,
                repeat?.extra?.find { it == 0 } != null,
                0),
            Frequency(R.string.monday,
                repeat?.extra?.find { it == 1 } != null,
                1),
            Frequency(R.string.tuesday,
                repeat?.extra?.find { it == 2 } != null,
                2),
            Frequency(R.string.wednesday,
                repeat?.extra?.find { it == 3 } != null,
                3),
            Frequency(R.string.thursday,
                repeat?.extra?.find { it == 4 } != null,
                4),
            Frequency(R.string.friday,
                repeat?.extra?.find { it == 5 } != null,
                5),
            Frequency(R.string.saturday,
                repeat?.extra?.find { it == 6 } != null,
                6)
        )
        frequencyAdapter.setNewData(data)
    }

    /**
     * Inflates scene_confirm, whose action_scene_confirm item is the one the toolbar listener acts
     * on.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scene_confirm, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun set_timepicker_text_colour() {
        // Looks up the framework's internal ids for the hour, minute and AM/PM wheels by name in
        // the android package, since they are not public constants.
        system = Resources.getSystem()
        val hour_numberpicker_id = system.getIdentifier("hour", "id", "android")
        val minute_numberpicker_id = system.getIdentifier("minute", "id", "android")
        val ampm_numberpicker_id = system.getIdentifier("amPm", "id", "android")
        val hour_numberpicker = timePicker.findViewById(hour_numberpicker_id) as NumberPicker
        val minute_numberpicker = timePicker.findViewById(minute_numberpicker_id) as NumberPicker
        val ampm_numberpicker = timePicker.findViewById(ampm_numberpicker_id) as NumberPicker
        set_numberpicker_text_colour(hour_numberpicker)
        set_numberpicker_text_colour(minute_numberpicker)
        set_numberpicker_text_colour(ampm_numberpicker)
        setNumberPickerDividerColour(hour_numberpicker)
        setNumberPickerDividerColour(minute_numberpicker)
        setNumberPickerDividerColour(ampm_numberpicker)
    }

    // Recolours the wheel text through NumberPicker's private paint field
    private fun set_numberpicker_text_colour(number_picker: NumberPicker) {
        val childCount = number_picker.childCount
        val color = resources.getColor(R.color.white)
        resources.getColor(R.color.colorAccent)
        for (i in 0 until childCount) {
            val child = number_picker.getChildAt(i)
            try {
                // The private paint draws the wheel's numbers, while the EditText child shows the
                // number being edited; both get the white colour.
                val selectorWheelPaintField: Field =
                    number_picker.javaClass.getDeclaredField("mSelectorWheelPaint")
                selectorWheelPaintField.isAccessible = true
                (selectorWheelPaintField.get(number_picker) as Paint).color = color
                (child as EditText).setTextColor(color)
                number_picker.invalidate()
            } catch (e: NoSuchFieldException) {
                Log.w("setNumberPickerTexColor", e)
            } catch (e: IllegalAccessException) {
                Log.w("setNumberPickerTexColor", e)
            } catch (e: IllegalArgumentException) {
                Log.w("setNumberPickerTexColor", e)
            }
        }
    }

    // Replaces NumberPicker's private selection divider drawable
    private fun setNumberPickerDividerColour(number_picker: NumberPicker) {
        val childCount = number_picker.childCount

        for (i in 0 until childCount) {
            try {
                val selectionDividerField: Field =
                    number_picker.javaClass.getDeclaredField("mSelectionDivider")
                selectionDividerField.isAccessible = true
                // A plain ColorDrawable replaces the divider, so the selection lines take
                // color_b4b4b4.
                selectionDividerField.set(
                    number_picker,
                    ColorDrawable(resources.getColor(R.color.color_b4b4b4))
                )
                number_picker.invalidate()
            } catch (e: NoSuchFieldException) {
                Log.w("setNumberPickerTxtClr", e)
            } catch (e: IllegalAccessException) {
                Log.w("setNumberPickerTxtClr", e)
            } catch (e: IllegalArgumentException) {
                Log.w("setNumberPickerTxtClr", e)
            }
        }
    }


    companion object {
        /**
         * Tag for the log lines written by the confirm handler.
         */
        private const val TAG: String = "SceneEditTimerActivity"
    }
}
