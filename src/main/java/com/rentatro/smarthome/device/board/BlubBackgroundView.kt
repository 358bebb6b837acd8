/*
 * Tints the first child of the inflated bulb layout from the device's brightness and switch
 * properties. When the device is connected and switched on, the brightness percentage becomes the
 * alpha of a fixed dark colour. In every other case the plain resource colour is used.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device

class BlubBackgroundView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : DeviceCustomView(context, attrs, defStyleAttr) {

    init {
        initView()
    }

    override fun initData(data: Device) {

        super.initData(data)
        val switch = device!!.properties?.get("switch")
        val brightness = device!!.properties?.get("brightness")
        // Switch counts as on only when connection equals 1 and its value is exactly "1"; a
        // missing switch property leaves it off.
        var swtichOn = false
        if (device!!.connection == 1) {
            swtichOn = switch?.value == "1"
        }
        val hStr: String
        if (brightness != null) {
            // Maps 0–100 to 0–255 with integer division, e.g. 50 gives 127, hex "7f", colour
            // "#7f353542"; 5 gives 12, hex "c", padded to "0c".
            val alpha = brightness.value.toInt() * 255 / 100
            hStr = alpha.toString(16)
            // two-digit alpha followed by the fixed background rgb
            val colorStr = (if (hStr.length < 2) "0$hStr" else hStr) + "353542"
            if (swtichOn) {
                getChildAt(0).setBackgroundColor(Color.parseColor("#$colorStr"))
                return
            }
        }
        // Reached when brightness is missing or the switch is off.
        getChildAt(0).setBackgroundColor(ContextCompat.getColor(context, R.color.black_353542))
    }

    private fun initView() {
        mView = View.inflate(context, R.layout.device_board_blub_background, this)
    }
}
