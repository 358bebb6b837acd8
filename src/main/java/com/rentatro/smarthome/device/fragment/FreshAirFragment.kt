/*
 * Shows the control board for one fresh-air device, choosing between two layouts by the type
 * string the device manager reports for the device's _id. The arguments supply the id and edit
 * flag, the layout is inflated, and updateViews fills it after the activity is created; it can be
 * rerun to refresh. The "broan" branch shows a mode group, a speed row that depends on the mode,
 * and a description that depends on connection. Any other type shows temperature, speed, a
 * timer-dependent auto speed row and an optional mode row. The switch board is filled in both
 * cases.
 */
package com.rentatro.smarthome.device.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.device.board.ModeDescView
import com.rentatro.smarthome.device.board.ModeView
import com.rentatro.smarthome.device.board.SpeedView
import com.rentatro.smarthome.device.board.SpeedViewAuto
import com.rentatro.smarthome.device.board.SwitchView
import com.rentatro.smarthome.device.board.TempView

class FreshAirFragment : DeviceFragment() {
    /**
     * This is lateinit and assigned at the start of each updateViews run, before the comparison
     * that reads it. Reading it earlier throws.
     */
    private lateinit var freshType: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mDeviceId = it.getString(DEVICE_ID) ?: ""
            mIsModeEdit = it.getBoolean("isModeEdit", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_fresh_air, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateViews()
    }

    /**
     * requireView throws if the view is gone, so callers must run this only between view creation
     * and destruction. An id missing from deviceMap skips everything, including the freshType
     * assignment.
     */
    override fun updateViews() {
        (MyApplication.deviceManager.deviceMap[mDeviceId])?.let {
            this.freshType = MyApplication.deviceManager.freshAirType(it._id)

            // Each branch hides the other branch's top-level rows. The broan branch hides
            // temperature, auto speed and modeViewWitchDehum, and the other hides faRlMode and
            // blModeDesView, so switching type between calls leaves no stale rows.
            if (this.freshType == "broan") {
                this@FreshAirFragment.requireView().findViewById<RelativeLayout>(R.id.faRlMode).visibility =
                    View.VISIBLE
                this@FreshAirFragment.requireView().findViewById<TempView>(R.id.faTempView).visibility =
                    View.GONE

                this@FreshAirFragment.requireView().findViewById<SpeedViewAuto>(R.id.faSpeedAutoView).visibility =
                    View.GONE
                this@FreshAirFragment.requireView().findViewById<ModeView>(R.id.modeViewWitchDehum).visibility =
                    View.GONE
                this@FreshAirFragment.requireView().findViewById<ModeView>(R.id.blModeView)
                    .initData(it, this.mIsModeEdit)
                // The current mode name is the key of the translate entry at translateIndex. For
                // example, if that entry's key is fa_discharge, the speed board is shown. For any
                // other mode it is INVISIBLE and keeps its space.
                val mode = it.properties?.get("mode")?.let { mode ->
                    with(mode) {
                        translate?.get(translateIndex)?.key
                    }
                }
                if (mode == "fa_vantilation" || mode == "fa_discharge") {
                    this@FreshAirFragment.requireView().findViewById<SpeedView>(R.id.faSpeedView).visibility =
                        View.VISIBLE
                    this@FreshAirFragment.requireView().findViewById<SpeedView>(R.id.faSpeedView)
                        .initData(it, this.mIsModeEdit)
                } else {
                    this@FreshAirFragment.requireView().findViewById<SpeedView>(R.id.faSpeedView).visibility =
                        View.INVISIBLE
                }
                // Only a connection value of exactly 1 shows the mode description; every other
                // value hides it.
                if (it.connection == 1) {
                    this@FreshAirFragment.requireView().findViewById<ModeDescView>(R.id.blModeDesView).visibility =
                        View.VISIBLE
                    this@FreshAirFragment.requireView().findViewById<ModeDescView>(R.id.blModeDesView)
                        .initData(it)
                } else {
                    this@FreshAirFragment.requireView().findViewById<ModeDescView>(R.id.blModeDesView).visibility =
                        View.INVISIBLE
                }
            } else {

                this@FreshAirFragment.requireView().findViewById<TempView>(R.id.faTempView).visibility = View.VISIBLE
                this@FreshAirFragment.requireView().findViewById<RelativeLayout>(R.id.faRlMode).visibility = View.GONE
                this@FreshAirFragment.requireView().findViewById<ModeDescView>(R.id.blModeDesView).visibility =
                    View.GONE
                this@FreshAirFragment.requireView().findViewById<TempView>(R.id.faTempView).initData(it)

                this@FreshAirFragment.requireView().findViewById<SpeedView>(R.id.faSpeedView).visibility = View.VISIBLE
                this@FreshAirFragment.requireView().findViewById<SpeedView>(R.id.faSpeedView)
                    .initData(it, this.mIsModeEdit)
                val operateTime = it.properties?.get("operate")?.value?.toInt() // 获取 operate 属性的值
                // The operate value is compared with the value of the translate entry keyed
                // fa_operate_timer. For example, an operate value of 2 and a timer entry value of
                // 2 make count true and show the auto speed board.
                val operateTimer =
                    it.properties?.get("operate")?.translate?.find { prop -> prop.key == "fa_operate_timer" }?.value
                val count = operateTime == operateTimer
                // The null check is needed because a missing operate property makes both sides
                // null, which compares equal.
                if (it.properties?.get("operate") != null && count) {
                    this@FreshAirFragment.requireView().findViewById<SpeedViewAuto>(R.id.faSpeedAutoView).visibility =
                        View.VISIBLE
                    this@FreshAirFragment.requireView().findViewById<SpeedViewAuto>(R.id.faSpeedAutoView)
                        .initData(it, this.mIsModeEdit)
                } else {
                    this@FreshAirFragment.requireView().findViewById<SpeedViewAuto>(R.id.faSpeedAutoView).visibility =
                        View.INVISIBLE
                }
                // A missing mode property hides this row with INVISIBLE, so its layout space stays
                // reserved.
                if (it.properties?.get("mode") != null) {
                    this@FreshAirFragment.requireView().findViewById<ModeView>(R.id.modeViewWitchDehum).visibility =
                        View.VISIBLE
                    this@FreshAirFragment.requireView().findViewById<ModeView>(R.id.modeViewWitchDehum)
                        .initData(it, this.mIsModeEdit)
                } else {
                    this@FreshAirFragment.requireView().findViewById<ModeView>(R.id.modeViewWitchDehum).visibility =
                        View.INVISIBLE
                }
            }

            // This runs after either branch, so the switch board is refreshed on every call that
            // finds the device.
            this@FreshAirFragment.requireView().findViewById<SwitchView>(R.id.faSwitchView)
                .initData(it, this.mIsModeEdit)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(id: String, isModeEdit: Boolean? = false) =
            FreshAirFragment().apply {
                arguments = Bundle().apply {
                    putString(DEVICE_ID, id)
                    putBoolean("isModeEdit", isModeEdit ?: false)
                }
            }
    }
}
