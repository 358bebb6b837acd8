/*
 * Fills a rating card with the project name and contract number from the app's home data, and
 * decides whether and how the mark button can be used. The layout is inflated once at
 * construction, and setView then reads the current home data and wires the button. A tap on the
 * button is passed to the RateListener, if one is set. setRateButtonText can be called again later
 * to relabel the button without redoing the rest.
 */
package com.rentatro.smarthome.project

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R

class RateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var mView: View
    private var mListener: RateListener? = null
    var isShowMark = false

    init {
        initView()
    }

    fun setOnRateListener(listener: RateListener) {
        mListener = listener
    }

    private fun initView() {
        // Passing this as the root attaches the layout to this FrameLayout, which is why the later
        // findViewById calls on this view find its children.
        mView = View.inflate(context, R.layout.rate_view, this)
    }

    fun setView() {
        // 设置项目信息
        val projectName = MyApplication.homeManager.homeData?.project?.name ?: ""
        findViewById<TextView>(R.id.tvProjectName2).text = projectName
        val contractNo = context.getString(
            R.string.contract_no,
            MyApplication.homeManager.homeData?.project?.contractNo ?: ""
        )
        findViewById<TextView>(R.id.tvContractNo).text = contractNo

        // 项目阶段状态为 "3" 时可评分
        val isEnable = MyApplication.homeManager.homeData?.project?.curProjectPhaseStatus == "3"
        findViewById<Button>(R.id.btMark).isEnabled = isEnable
        if (isEnable) {
            findViewById<Button>(R.id.btMark).setBackgroundResource(R.drawable.bg_mark_enable)
        } else {
            findViewById<Button>(R.id.btMark).setBackgroundResource(R.drawable.bg_mark_disable)
        }

        setRateButtonText()

        // 写评分意见 按钮事件
        findViewById<Button>(R.id.btMark).setOnClickListener {
            // A tap does nothing if setOnRateListener was never called.
            mListener?.onRate()
        }
    }

    /**
     * The accepted state wins over the argument: if homeData.accepted is true, even
     * setRateButtonText(someRes) shows view_mark. text is a string resource id, and null means the
     * default mark label.
     */
    fun setRateButtonText(text: Int? = null) {
        if (MyApplication.homeManager.homeData?.accepted == true) {
            findViewById<Button>(R.id.btMark).text = context.getString(R.string.view_mark)
        } else if (text == null) {
            findViewById<Button>(R.id.btMark).text = context.getString(R.string.mark)
        } else {
            findViewById<Button>(R.id.btMark).text = context.getString(text)
        }
    }

    interface RateListener {
        fun onRate()
    }
}
