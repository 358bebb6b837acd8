/*
 * Base fragment for the device boards. It holds the device id and edit flag that subclasses read
 * from their arguments. By default it shows a single TextView with the device_unfind string, and
 * subclasses override onCreateView and updateViews.
 */
package com.rentatro.smarthome.device.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.scene.Property
import com.rentatro.smarthome.beans.template.Device

/**
 * Bundle key shared by every subclass's newInstance and onCreate.
 */
const val DEVICE_ID = "deviceId"

open class DeviceFragment : Fragment() {
    var mDeviceId = ""
    var mIsModeEdit = false

    /**
     * Only the legacy DeviceActivity and WidgetActivity set these; the live screens never read
     * them.
     */
    var device: Device? = null
    var sceneProperties: MutableMap<String, Property> = linkedMapOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return TextView(activity).also {
            it.setText(R.string.device_unfind)
        }
    }

    open fun updateViews() {
    }
}
