/*
 * Shows a TDS reading from a device's "TDSOUT" property. The layout is inflated once at
 * construction, and each initData call either shows the reading or swaps in a no-data label.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.template.Device

class TDSView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : DeviceCustomView(context, attrs, defStyleAttr) {
    private lateinit var llTds: LinearLayout
    private lateinit var tvTds: TextView
    private lateinit var tvNoData: TextView

    init {
        initView()
    }

    private fun initView() {
        mView = inflate(context, R.layout.device_board_tds, this)
        llTds = mView.findViewById<LinearLayout>(R.id.ll_tds)
        tvTds = mView.findViewById<TextView>(R.id.tv_tds)
        tvNoData = mView.findViewById<TextView>(R.id.tv_no_data)
    }

    override fun initData(data: Device) {
        super.initData(data)
        val tdsOutProperty = data.properties?.get("TDSOUT")
        // A missing property and a negative reading both collapse to -1, which is the only no-data
        // marker tested below. A non-numeric value makes toFloat throw.
        val tdsOut = tdsOutProperty?.value?.toFloat() ?: -1f
        val tdsVal = if (tdsOut < 0) -1f else tdsOut
        if (tdsVal == -1f) {
            llTds.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        } else {
            // only the integer part is shown
            tvTds.text = tdsOutProperty?.value?.split(".")?.get(0)
            llTds.visibility = View.VISIBLE
            tvNoData.visibility = View.GONE
        }
    }
}
