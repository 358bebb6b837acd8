// Stand-in for the BGAQRCode library (not served): the scanner view base and its Delegate. There is no camera here;
// a subclass hands camera frames in (see ZXingView.scanFrame).
package cn.bingoogolapple.qrcode.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

abstract class QRCodeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface Delegate {
        fun onScanQRCodeSuccess(result: String?)
        fun onCameraAmbientBrightnessChanged(isDark: Boolean)
        fun onScanQRCodeOpenCameraError()
    }

    val scanBoxView = ScanBoxView(context)
    protected var mDelegate: Delegate? = null
    /** True between startCamera and stopCamera. */
    protected var previewing = false
    /** True between startSpotAndShowRect and stopCamera (or a successful scan): frames are decoded. */
    protected var spotting = false

    init {
        scanBoxView.visibility = View.GONE
        addView(scanBoxView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setDelegate(delegate: Delegate?) {
        mDelegate = delegate
    }

    fun startCamera() {
        previewing = true
    }

    fun startSpotAndShowRect() {
        spotting = true
        scanBoxView.visibility = View.VISIBLE
    }

    fun stopCamera() {
        previewing = false
        spotting = false
        scanBoxView.visibility = View.GONE
    }

    fun onDestroy() {
        stopCamera()
        mDelegate = null
    }
}
