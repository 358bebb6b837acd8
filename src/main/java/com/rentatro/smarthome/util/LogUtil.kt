/*
 * These are thin wrappers over android.util.Log for error and debug messages.
 */
package com.rentatro.smarthome.util

import android.util.Log

object LogUtil {

    fun error(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
