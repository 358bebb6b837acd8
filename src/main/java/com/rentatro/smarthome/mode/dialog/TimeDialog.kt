/*
 * Shows a dialog with a 24-hour TimePicker and returns the chosen time as a UTC timestamp string
 * in sdf's format. The optional "start" argument seeds the picker. initTimePicker parses it, or
 * fills it with the current moment, and then rewrites it on every picker change, so the confirm
 * click passes along the latest string. Before the picker is shown, its dividers and one inner
 * view are restyled through platform view ids and reflection.
 */
package com.rentatro.smarthome.mode.dialog

import android.app.Dialog
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import com.rentatro.smarthome.R

import java.lang.reflect.Field
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimeDialog : AppCompatDialogFragment() {

    interface OnConfirmListener {
        fun onConfirm(result: String?)
    }

    private var mListener: OnConfirmListener? = null
    fun setConfirmListener(listener: OnConfirmListener) {
        mListener = listener
    }

    private var start: String? = null
    /**
     * The 'Z' is a literal character, so the time zone must be set to UTC before any parse or
     * format, as initTimePicker does.
     */
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflate: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_mode_time, null)
        val applyTV: TextView = inflate.findViewById(R.id.tv_confirm)
        val timePicker: TimePicker = inflate.findViewById(R.id.timePicker)
        timePicker.setIs24HourView(true)
        set_timepicker_text_colour(timePicker)
        arguments?.let {
            start = it.getString("start")
        }
        initTimePicker(timePicker)
        // initTimePicker always leaves start set, so confirm passes the current string. The dialog
        // is not dismissed here.
        applyTV.setOnClickListener {
            val result = start
            if(result != null) {
                mListener?.onConfirm(result)
            }
        }
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        builder.setView(inflate)
        val mDialog: AlertDialog = builder.create()
        return mDialog
    }

    fun initTimePicker(timePicker: TimePicker) {
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // The year, month and day are read from the current moment before c changes. Every later
        // pick is therefore stored on today's date, even if start held another day.
        val c: Calendar = Calendar.getInstance()
        val year: Int = c.get(Calendar.YEAR)
        val month: Int = c.get(Calendar.MONTH)
        val day: Int = c.get(Calendar.DAY_OF_MONTH)
        if(start == null){
            c.time = Date()
            start = sdf.format(c.time)
        }else {
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            c.time = sdf.parse(start!!)
            // c uses the device's time zone, so the picker shows the local hour and minute of the
            // UTC instant in start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.hour = c.get(Calendar.HOUR_OF_DAY)
            } else {
                timePicker.currentHour = c.get(Calendar.HOUR_OF_DAY)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.minute = c.get(Calendar.MINUTE)
            } else {
                timePicker.currentMinute = c.get(Calendar.MINUTE)
            }
        }
        // Seconds are zeroed and the local time is written back as UTC. For example, picking 09:30
        // on a UTC+8 device gives a string ending in 01:30:00.000Z.
        timePicker.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {

            override fun onTimeChanged(arg0: TimePicker?, hour: Int, minute: Int) {
                c.set(year, month, day, hour, minute, 0)
                val time = c.time
                start = sdf.format(time)
            }
        })
    }

    private fun set_timepicker_text_colour(timePicker: TimePicker) {
        // Looks up the platform's own ids for the hour, minute and AM/PM pickers. The casts
        // require the picker's layout to contain all three, or they throw.
        val system = Resources.getSystem()
        val hour_numberpicker_id: Int = system.getIdentifier("hour", "id", "android")
        val minute_numberpicker_id: Int = system.getIdentifier("minute", "id", "android")
        val ampm_numberpicker_id: Int = system.getIdentifier("amPm", "id", "android")
        //获取小时
        val hour_numberpicker = timePicker.findViewById<View>(hour_numberpicker_id) as NumberPicker
        //获取分钟
        val minute_numberpicker = timePicker.findViewById<View>(minute_numberpicker_id) as NumberPicker
        //获取上午下午
        val ampm_numberpicker = timePicker.findViewById<View>(ampm_numberpicker_id) as NumberPicker

        setNumberPickerDividerColour(hour_numberpicker)
        setNumberPickerDividerColour(minute_numberpicker)
        setNumberPickerDividerColour(ampm_numberpicker)

        // Hides the view at child index 1 of the second child of the picker's first child, so it
        // depends on the platform's TimePicker layout.
        val group = timePicker.getChildAt(0) as ViewGroup
        val group1 = group.getChildAt(1) as ViewGroup
        val textview = group1.getChildAt(1)

        textview.visibility = View.INVISIBLE
    }


    //设置分割线的颜色值
    private fun setNumberPickerDividerColour(number_picker: NumberPicker) {
        // Reads mSelectionDivider from the picker's runtime class, sets it to a white drawable and
        // redraws. The same assignment runs once per child, and a missing or inaccessible field is
        // only logged.
        val numberPickerChildCount = number_picker.childCount
        for (i in 0 until numberPickerChildCount) {
            try {
                val field: Field = number_picker.javaClass.getDeclaredField("mSelectionDivider")
                field.isAccessible = true
                field.set(number_picker, ColorDrawable(resources.getColor(R.color.white)))
                number_picker.invalidate() //刷新NumberPicker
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
        const val DIALOG_TAG = "TimeDialog"
    }


}
