/*
 * Shows a curtain board: a background view always drawn from the Device, plus either a button
 * control or a position control. The control is chosen by the curtain type that
 * MyApplication.deviceManager reports. onCreate sets the device id and edit flag from the
 * arguments, and onActivityCreated calls updateViews once the layout is inflated.
 */
package com.rentatro.smarthome.device.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.device.board.CurtainBgView
import com.rentatro.smarthome.device.board.CurtainOperateView
import com.rentatro.smarthome.device.board.CurtainPositionView

/**
 * @description 窗帘(Curtain)
 */
class CurtainFragment : DeviceFragment() {
    companion object {
        @JvmStatic
        fun newInstance(
            id: String,
            isModeEdit: Boolean? = false
        ): CurtainFragment {
            return CurtainFragment().apply {
                arguments = Bundle().apply {
                    putString("deviceId", id)
                    // A null isModeEdit is stored as false.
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
        return inflater.inflate(R.layout.fragment_curtain, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateViews()
    }

    /**
     * Skips all work when the id is not in deviceMap.
     */
    override fun updateViews() {
        (MyApplication.deviceManager.deviceMap[mDeviceId]
                as Device?)?.apply {
            // The background is initialised before the type check, so it is drawn for any curtain
            // type.
            requireView().findViewById<CurtainBgView>(R.id.curtainView).initData(this)
            val type = MyApplication.deviceManager.getCurtainType(this)
            // Only the exact strings operate and position switch layouts; any other type leaves
            // both controls at their current visibility and uninitialised.
            if (type == "operate") {
                // Visibility is set both ways on every call, so a device whose type changes
                // between updates swaps controls instead of showing both.
                requireView().findViewById<CurtainPositionView>(R.id.curtainPositionView).visibility =
                    View.GONE
                requireView().findViewById<CurtainOperateView>(R.id.curtainOperateView).visibility =
                    View.VISIBLE
                requireView().findViewById<CurtainOperateView>(R.id.curtainOperateView)
                    .initData(this, mIsModeEdit)
            } else if (type == "position") {
                requireView().findViewById<CurtainPositionView>(R.id.curtainPositionView).visibility =
                    View.VISIBLE
                requireView().findViewById<CurtainOperateView>(R.id.curtainOperateView).visibility =
                    View.GONE
                requireView().findViewById<CurtainPositionView>(R.id.curtainPositionView)
                    .initData(this, mIsModeEdit)
            }
        }
    }
}
