/*
 * Base fragment that holds a device, its id and an edit-mode flag for subclasses. Its own view is
 * only a placeholder TextView, so subclasses replace onCreateView and can use the empty
 * updateViews hook.
 */
package com.rentatro.smarthome.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device

const val DEVICE_ID = "deviceId"
const val IS_MODE_EDIT = "isModeEdit"

open class BaseFragment : Fragment() {

    private var isModeEdit = false

    /**
     * Never assigned here, so a subclass must set it before reading it, or the read throws.
     */
    lateinit var root: View
    var device: Device? = null
    var deviceId = ""

    open fun isModeEdit() = isModeEdit

    open fun setModeEdit(isModeEdit: Boolean) {
        this.isModeEdit = isModeEdit
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return TextView(activity).apply { 
            setText(R.string.hello_blank_fragment)
        }
    }

    open fun updateViews() {

    }
}
