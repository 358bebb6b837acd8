// Stand-in for the BGAQRCode library (not served): the QR scanner view. The camera is a device and is not here:
// frames are handed in through scanFrame, decoded with com.google.zxing:core, and reported to the Delegate.
package cn.bingoogolapple.qrcode.zxing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import cn.bingoogolapple.qrcode.core.QRCodeView

class ZXingView(context: Context, attrs: AttributeSet?) : QRCodeView(context, attrs) {
    private var dark = false

    /**
     * Hands one camera frame to the scanner. While the camera is on, a change between a dark and a light frame is
     * reported with onCameraAmbientBrightnessChanged; while spotting, a QR code found in the frame ends the spotting
     * and is reported with onScanQRCodeSuccess. Returns the decoded text, or null.
     */
    fun scanFrame(frame: Bitmap): String? {
        if (!previewing) return null
        val isDark = averageLuminance(frame) < DARK_LUMINANCE
        if (isDark != dark) {
            dark = isDark
            mDelegate?.onCameraAmbientBrightnessChanged(isDark)
        }
        if (!spotting) return null
        val result = QRCodeDecoder.decode(frame) ?: return null
        spotting = false
        mDelegate?.onScanQRCodeSuccess(result)
        return result
    }

    /** Mean luminance (0..255) over a grid of up to 32 x 32 sample points. */
    private fun averageLuminance(frame: Bitmap): Int {
        val stepX = maxOf(1, frame.width / 32)
        val stepY = maxOf(1, frame.height / 32)
        var sum = 0L
        var count = 0
        for (y in 0 until frame.height step stepY) {
            for (x in 0 until frame.width step stepX) {
                val c = frame.getPixel(x, y)
                sum += (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                count++
            }
        }
        return if (count == 0) 0 else (sum / count).toInt()
    }

    private companion object {
        const val DARK_LUMINANCE = 60
    }
}
