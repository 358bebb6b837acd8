/*
 * Shows the control board for one floor-heating device. The arguments give the device id and edit
 * flag, the layout is inflated, and updateViews fills it once the activity is created. The
 * temperature and switch boards are always filled, and the ProtView row appears only when the
 * device reports a setProt property.
 */
package com.rentatro.smarthome.device.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.device.board.ProtView
import com.rentatro.smarthome.device.board.SwitchView
import com.rentatro.smarthome.device.board.TemperatureView

class FloorHeatFragment : DeviceFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mDeviceId = it.getString(DEVICE_ID) ?: ""
            mIsModeEdit = it.getBoolean("isModeEdit", false)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_floor_heat, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateViews()
    }

    /**
     * This needs the fragment's view to exist, since requireView throws otherwise. An id not in
     * deviceMap leaves the board as it is.
     */
    override fun updateViews() {
        (MyApplication.deviceManager.deviceMap[mDeviceId])?.let {
            this@FloorHeatFragment.requireView().findViewById<TemperatureView>(R.id.fhTemperatureView)
                    .initData(it, this.mIsModeEdit)
            // GONE removes the row from the layout, so the switch board moves up when setProt is
            // absent. The else branch also hides a row shown by an earlier call.
            if (it.properties?.get("setProt") != null) {
                this@FloorHeatFragment.requireView().findViewById<ProtView>(R.id.fhProtView).initData(it, this.mIsModeEdit)
                this@FloorHeatFragment.requireView().findViewById<ProtView>(R.id.fhProtView).visibility = View.VISIBLE
            } else {
                this@FloorHeatFragment.requireView().findViewById<ProtView>(R.id.fhProtView).visibility = View.GONE
            }
            this@FloorHeatFragment.requireView().findViewById<SwitchView>(R.id.fhSwitchView)
                    .initData(it, this.mIsModeEdit)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(id: String, isModeEdit: Boolean? = false) =
                FloorHeatFragment().apply {
                    arguments = Bundle().apply {
                        putString(DEVICE_ID, id)
                        putBoolean("isModeEdit", isModeEdit ?: false)
                    }
                }
    }
}
