/*
 * Shows a light bulb board whose layout depends on what the device reports. A device with an
 * origColor property gets a colour picker, one with only brightness gets a brightness control over
 * a bulb background, and any other device gets just the background. onCreate reads the device id
 * and edit flag from the arguments, and onActivityCreated triggers updateViews after the layout
 * exists. Each updateViews call resets the three views' visibility before initialising them with
 * the current Device.
 */
package com.rentatro.smarthome.device.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.device.board.BlubBackgroundView
import com.rentatro.smarthome.device.board.BrightnessView
import com.rentatro.smarthome.device.board.ColorView
import com.rentatro.smarthome.device.board.SwitchView

/**
 * @description 灯泡(Blub)
 */
class BlubFragment : DeviceFragment() {

    companion object {
        @JvmStatic
        fun newInstance(
            id: String,
            isModeEdit: Boolean? = false
        ): BlubFragment {
            return BlubFragment().apply {
                arguments = Bundle().apply {
                    putString("deviceId", id)
                    // Null is stored as false; only an explicit true enables edit mode.
                    putBoolean("isModeEdit", isModeEdit == true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mDeviceId = it.getString("deviceId").orEmpty()
            mIsModeEdit = it.getBoolean("isModeEdit", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blub, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateViews()
    }

    /**
     * Does nothing when deviceMap has no entry for mDeviceId, leaving whatever visibility the
     * views already had.
     */
    override fun updateViews() {
        (MyApplication.deviceManager.deviceMap[mDeviceId]
                as Device?)?.apply {
            val origColor = properties?.get("origColor")
            val brightness = properties?.get("brightness")
            // origColor is checked first, so a device reporting both origColor and brightness gets
            // the colour layout; here the background is hidden but not initialised.
            if (origColor != null) {
                requireView().findViewById<ColorView>(R.id.colorView).visibility = View.VISIBLE
                requireView().findViewById<BlubBackgroundView>(R.id.lightBackgroundView).visibility =
                    View.INVISIBLE
                requireView().findViewById<ColorView>(R.id.colorView).initData(this, mIsModeEdit)
                requireView().findViewById<BrightnessView>(R.id.lightBrightness).visibility =
                    View.VISIBLE
                requireView().findViewById<BrightnessView>(R.id.lightBrightness).initData(
                    this,
                    mIsModeEdit
                )
            } else if (brightness != null) {
                // Brightness-only bulbs show the slider over the background image, which is
                // initialised with the device but without the edit flag.
                requireView().findViewById<BrightnessView>(R.id.lightBrightness).visibility =
                    View.VISIBLE
                requireView().findViewById<ColorView>(R.id.colorView).visibility = View.INVISIBLE
                requireView().findViewById<BlubBackgroundView>(R.id.lightBackgroundView).visibility =
                    View.VISIBLE
                requireView().findViewById<BlubBackgroundView>(R.id.lightBackgroundView)
                    .initData(this)
                requireView().findViewById<BrightnessView>(R.id.lightBrightness).initData(
                    this,
                    mIsModeEdit
                )
            } else {
                requireView().findViewById<ColorView>(R.id.colorView).visibility = View.INVISIBLE
                requireView().findViewById<BlubBackgroundView>(R.id.lightBackgroundView).visibility =
                    View.VISIBLE
                // GONE rather than INVISIBLE, so the absent brightness control takes no space in
                // the on/off-only layout.
                requireView().findViewById<BrightnessView>(R.id.lightBrightness).visibility =
                    View.GONE
                requireView().findViewById<BlubBackgroundView>(R.id.lightBackgroundView)
                    .initData(this)
            }
            // The switch is initialised in all three cases, after the branch-specific views.
            requireView().findViewById<SwitchView>(R.id.lightSwitchView).initData(this, mIsModeEdit)
        }
    }
}
