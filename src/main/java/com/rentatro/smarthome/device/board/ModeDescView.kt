/*
 * Shows at most one of three mode description blocks for a board device, chosen by the key of the
 * mode property's current translation. initData picks the block, and any other key, or no mode
 * property at all, hides all three.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device

/**
 * 控制板卡模式描述视图
 */
class ModeDescView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DeviceCustomView(context, attrs, defStyleAttr) {

    init {
        initView()
    }

    private fun initView() {
        mView = inflate(context,R.layout.device_board_mode_desc,this)
    }

    /**
     * The device is read only after the super call. Each branch sets all three views, so a view
     * shown for an earlier mode is hidden again when the mode changes.
     */
    override fun initData(data: Device) {
        super.initData(data)

        val modeProp = device.properties?.get("mode")
        // The current key is the translation at translateIndex. It is null when there is no mode
        // property or no translate list, and that case falls to the final branch, which hides
        // every description. For example, a key of "fa_strong" shows only tvModeDesStrong.
        val translate = modeProp?.let { modeProp.translate?.get(modeProp.translateIndex) }?.key

        //智能模式
        if ("fa_intelligent" == translate) {
            findViewById<LinearLayout>(R.id.llModeDescAuto).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvModeDesStrong).visibility = View.GONE
            findViewById<TextView>(R.id.tvModeDesSaveElectric).visibility = View.GONE
        } else if ("fa_strong" == translate) {
            findViewById<LinearLayout>(R.id.llModeDescAuto).visibility = View.GONE
            findViewById<TextView>(R.id.tvModeDesStrong).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvModeDesSaveElectric).visibility = View.GONE
        } else if ("fa_energy_saving" == translate) {
            findViewById<LinearLayout>(R.id.llModeDescAuto).visibility = View.GONE
            findViewById<TextView>(R.id.tvModeDesStrong).visibility = View.GONE
            findViewById<TextView>(R.id.tvModeDesSaveElectric).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llModeDescAuto).visibility = View.GONE
            findViewById<TextView>(R.id.tvModeDesStrong).visibility = View.GONE
            findViewById<TextView>(R.id.tvModeDesSaveElectric).visibility = View.GONE
        }
    }
}
