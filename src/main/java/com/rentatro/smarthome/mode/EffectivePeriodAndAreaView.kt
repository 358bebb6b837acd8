/*
 * Shows a mode's effective area and effective period, reading both from the shared mode manager.
 * The edit mode is read once when the view is built. Mode 0 gives read-only rows with the arrow
 * icons hidden; any other mode makes both rows clickable. The text appears only when the host
 * calls setView or one of its two parts. Clicks open picker activities through the host context,
 * which must be a ModeEditActivity.
 */
package com.rentatro.smarthome.mode

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R

class EffectivePeriodAndAreaView @JvmOverloads constructor(context: Context,
                                                           attrs: AttributeSet? = null,
                                                           defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private lateinit var mView: View

    private lateinit var llEffectiveArea: LinearLayout
    private lateinit var tvEffectiveArea: TextView
    private lateinit var ivEffectiveAreaEnter: ImageView

    private lateinit var llEffectivePeriod: LinearLayout
    private lateinit var tvEffectivePeriod: TextView
    private lateinit var ivEffectivePeriodEnter: ImageView

    /**
     * The edit mode is read only during construction, so changing it later does not add or remove
     * the click listeners.
     */
    init {
        initView()
    }

    private fun initView() {
        mView = inflate(context, R.layout.mode_effective_period_area, this)
        llEffectiveArea = mView.findViewById(R.id.ll_effective_area)
        tvEffectiveArea = mView.findViewById(R.id.tv_effective_area)
        ivEffectiveAreaEnter = mView.findViewById(R.id.iv_effective_area_enter)

        llEffectivePeriod = mView.findViewById(R.id.ll_effective_period)
        tvEffectivePeriod = mView.findViewById(R.id.tv_period)
        ivEffectivePeriodEnter = mView.findViewById(R.id.iv_effective_period_enter)

        // Edit mode 0 only shows the settings; any other mode lets them be changed
        if (MyApplication.modeManager.editMode == 0) {
            ivEffectiveAreaEnter.visibility = View.GONE
            ivEffectivePeriodEnter.visibility = View.GONE
        } else {
            llEffectiveArea.setOnClickListener(this)
            llEffectivePeriod.setOnClickListener(this)
            ivEffectiveAreaEnter.visibility = View.VISIBLE
            ivEffectivePeriodEnter.visibility = View.VISIBLE
        }
    }

    fun setView() {
        setEffectAreaView()
        setEffectPeriod()
    }

    fun setEffectAreaView() {
        // When getArea returns null the label keeps whatever text it had before.
        MyApplication.modeManager.getArea()?.let { area ->
            if (area.all == true) {
                tvEffectiveArea.text = context.getString(R.string.all_room)
            } else if (area.floors.size == 0) {
                tvEffectiveArea.text = ""
            } else {
                val stringBuilder = StringBuilder()
                // Floors whose id has no entry in floorIdToName are skipped. The separator goes
                // only between names, so names A, B and C give "A、B、C". If no floor resolves, the
                // label ends up empty.
                area.floors.forEachIndexed { index, floor ->
                    MyApplication.homeManager.floorIdToName[floor.floorId.toInt()]?.let { floorName ->
                        if (stringBuilder.isNotEmpty()) {
                            stringBuilder.append("、")
                        }
                        stringBuilder.append(floorName)
                    }
                }
                tvEffectiveArea.text = stringBuilder.toString()
            }
        }
    }

    fun setEffectPeriod() {
        // Only the "condition" run type shows the manager's period text and enables the row. Every
        // other run type shows a fixed all-day label in a lighter color with the row disabled.
        if ("condition" == MyApplication.modeManager.runType) {
            tvEffectivePeriod.setTextColor(ContextCompat.getColor(context, R.color.gray_666666))
            tvEffectivePeriod.text = MyApplication.modeManager.getEffectPeriodUIData()
            // A disabled LinearLayout does not dispatch clicks to its listener.
            llEffectivePeriod.isEnabled = true
        } else {
            tvEffectivePeriod.setTextColor(ContextCompat.getColor(context, R.color.black_999))
            tvEffectivePeriod.text = "全天"
            llEffectivePeriod.isEnabled = false
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_effective_area -> {
                // The cast throws if this view sits in any other activity. The area result returns
                // to ModeEditActivity under SELECT_EFFECTIVE_AREA.
                val intent = Intent(context, SelectEffectiveAreaActivity::class.java)
                (context as ModeEditActivity).startActivityForResult(intent, ModeEditActivity.SELECT_EFFECTIVE_AREA)
            }
            R.id.ll_effective_period -> {
                // The manual and timer run types show a toast instead of opening the period
                // picker.
                if (MyApplication.modeManager.runType == "manual") {
                    Toast.makeText(context, "条件为手动执行，不能修改生效时间段", Toast.LENGTH_SHORT).show()
                } else if (MyApplication.modeManager.runType == "timer") {
                    Toast.makeText(context, "条件为定时，不能修改生效时间段", Toast.LENGTH_SHORT).show()
                } else {
                    // ModeEditActivity receives the period picker's result under request code 312.
                    val intent = Intent(context, SelectEffectivePeriodActivity::class.java)
                    (context as ModeEditActivity).startActivityForResult(intent, 312)
                }
            }
        }
    }

}
