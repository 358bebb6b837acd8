/*
 * Shows the control board for one dehumidifier-type device, looked up by id in the application's
 * device manager. newInstance packs the device id and an edit flag into the arguments, and
 * onCreate reads them back. onCreateView inflates the layout, and onActivityCreated runs
 * updateViews once the view exists. updateViews chooses which board widgets to show from the keys
 * the device's properties map holds, then passes the device and the edit flag to each visible
 * widget.
 */
package com.rentatro.smarthome.device.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.device.board.HumidifierView
import com.rentatro.smarthome.device.board.ModeView
import com.rentatro.smarthome.device.board.OperateView
import com.rentatro.smarthome.device.board.SpeedView
import com.rentatro.smarthome.device.board.SwitchView
import com.rentatro.smarthome.device.board.TempView

class DehumidifierFragment : DeviceFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing id falls back to an empty string rather than null, so the field stays
            // non-null.
            mDeviceId = it.getString(DEVICE_ID) ?: ""
            mIsModeEdit = it.getBoolean("isModeEdit", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_dehumidifier, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateViews()
    }

    /**
     * This uses requireView, so it must run only while the fragment's view exists. If the device
     * id is not in deviceMap, nothing changes. It can be called again to refresh, because every
     * branch sets visibility both ways.
     */
    override fun updateViews() {
        (MyApplication.deviceManager.deviceMap[mDeviceId])?.let {
            // With no humidity property, the temperature board takes the control board's place.
            // INVISIBLE keeps the hidden board's layout space, so the other rows do not shift. The
            // temperature board gets no edit flag.
            if (it.properties?.get("humidity") == null) {
                requireView().findViewById<HumidifierView>(R.id.humidifierControlView).visibility =
                    View.INVISIBLE
                requireView().findViewById<TempView>(R.id.humidifierTempView).visibility =
                    View.VISIBLE
                requireView().findViewById<TempView>(R.id.humidifierTempView).initData(it)
            } else {
                requireView().findViewById<TempView>(R.id.humidifierTempView).visibility =
                    View.INVISIBLE
                requireView().findViewById<HumidifierView>(R.id.humidifierControlView).visibility =
                    View.VISIBLE
                requireView().findViewById<HumidifierView>(R.id.humidifierControlView)
                    .initData(it, this.mIsModeEdit)
            }

            // The speed, operate and mode rows use GONE instead. A device without, say, a speed
            // property has its layout collapse around the missing row.
            if (it.properties?.get("speed") == null) {
                requireView().findViewById<SpeedView>(R.id.humidifierSpeedView).visibility =
                    View.GONE
            } else {
                requireView().findViewById<SpeedView>(R.id.humidifierSpeedView).visibility =
                    View.VISIBLE
                requireView().findViewById<SpeedView>(R.id.humidifierSpeedView)
                    .initData(it, this.mIsModeEdit)
            }

            if (it.properties?.get("operate") == null) {
                requireView().findViewById<OperateView>(R.id.humidifierOperateView).visibility =
                    View.GONE
            } else {
                requireView().findViewById<OperateView>(R.id.humidifierOperateView).visibility =
                    View.VISIBLE
                requireView().findViewById<OperateView>(R.id.humidifierOperateView)
                    .initData(it, this.mIsModeEdit)
            }

            if (it.properties?.get("mode") == null) {
                requireView().findViewById<ModeView>(R.id.humidifierModeView).visibility =
                    View.GONE
            } else {
                requireView().findViewById<ModeView>(R.id.humidifierModeView).visibility =
                    View.VISIBLE
                requireView().findViewById<ModeView>(R.id.humidifierModeView)
                    .initData(it, this.mIsModeEdit)
            }

            // The switch board is set up for every device found, whatever properties it has.
            requireView().findViewById<SwitchView>(R.id.humidifierSwitchView)
                .initData(it, this.mIsModeEdit)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(id: String, isModeEdit: Boolean? = false) =
            DehumidifierFragment().apply {
                arguments = Bundle().apply {
                    putString(DEVICE_ID, id)
                    // A null flag from a caller is stored as false.
                    putBoolean("isModeEdit", isModeEdit ?: false)
                }
            }
    }
}
