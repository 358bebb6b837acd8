/*
 * Shows an air conditioner's control board for one device. newInstance packs the device id and
 * edit flag into the arguments, and onCreate copies them into mDeviceId and mIsModeEdit.
 * onCreateView inflates the layout, then onActivityCreated calls updateViews, which looks the
 * device up in MyApplication.deviceManager and hands it to the temperature, speed, mode and switch
 * views.
 */
package com.rentatro.smarthome.device.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.device.board.ModeView
import com.rentatro.smarthome.device.board.SpeedView
import com.rentatro.smarthome.device.board.SwitchView
import com.rentatro.smarthome.device.board.TemperatureView

/**
 * @description 空调(AirCond)
 */
class AirCondFragment : DeviceFragment() {
    companion object {
        @JvmStatic
        fun newInstance(
            id: String,
            isModeEdit: Boolean? = false
        ): AirCondFragment {
            return AirCondFragment().apply {
                arguments = Bundle().apply {
                    putString("deviceId", id)
                    // A null isModeEdit is stored as false, since only an explicit true passes the
                    // == true test.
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
        // Whatever the base class returns is discarded; only the inflated air conditioner layout
        // is used.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_air_cond, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateViews()
    }

    /**
     * If deviceMap has no entry for mDeviceId, the safe call skips everything and the four views
     * keep their previous state. Otherwise every view gets the same Device and edit flag.
     */
    override fun updateViews() {
        (MyApplication.deviceManager.deviceMap[mDeviceId]
                as Device?)?.apply {
            requireView().findViewById<TemperatureView>(R.id.acTemperatureView)
                .initData(this, mIsModeEdit)
            requireView().findViewById<SpeedView>(R.id.acSpeedView)
                .initData(this, mIsModeEdit)
            requireView().findViewById<ModeView>(R.id.acModeView)
                .initData(this, mIsModeEdit)
            requireView().findViewById<SwitchView>(R.id.acSwitchView)
                .initData(this, mIsModeEdit)
        }
    }
}
