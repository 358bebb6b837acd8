// Stand-in for the BGAQRCode library (not served): the one helper the app calls, the height of the status bar.
package cn.bingoogolapple.qrcode.core

import android.content.Context

object BGAQRCodeUtil {
    /** The status bar height in pixels, read from the platform's "status_bar_height" dimension; 0 if there is none. */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
