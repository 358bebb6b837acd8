/*
 * Base FrameLayout for device board views, holding the inflated content view, the bound device and
 * the mode-edit flag. Subclasses override the two-argument initData and call super first so device
 * and isModeEdit are set before they read them.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.rentatro.smarthome.beans.template.Device

/**
 * @brief 设备自定义View的基类
 *
 */
open class DeviceCustomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    lateinit var mView: View
    lateinit var device: Device
    open fun initData(data: Device, edit: Boolean = false) {
        device = data
        isModeEdit = edit
    }
    var isModeEdit: Boolean = false

    fun setEdit(edit: Boolean) {
        isModeEdit = edit
    }

    /**
     * Sets only the device and leaves isModeEdit as it was.
     */
    open fun initData(data: Device) { device = data }

    companion object {
        const val MODE_PROP_UPDATE = "mode_prop_update"
    }

}
