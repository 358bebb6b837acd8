package com.rentatro.smarthome.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.rentatro.smarthome.beans.AppInfo
import java.io.ByteArrayOutputStream
import java.io.IOException

object Util {

    private const val TAG = "Util"

    /**
     * Keeps the last response of an API as JSON in a private file, read back by loadCacheApiData
     * when the network fails. A failed write only logs: the cache is not worth failing the call.
     */
    fun cacheApiData(context: Context, fileName: String, data: Any?) {
        try {
            context.openFileOutput(fileName, Context.MODE_PRIVATE).bufferedWriter().use {
                it.write(Gson().toJson(data))
            }
        } catch (e: IOException) {
            LogUtil.error(TAG, "cacheApiData $fileName fail", e)
        }
    }

    /**
     * The response cached under fileName, or null when there is none or it can't be read.
     */
    fun <T> loadCacheApiData(context: Context, fileName: String, clazz: Class<T>): T? {
        return try {
            val json = context.openFileInput(fileName).bufferedReader().use { it.readText() }
            Gson().fromJson(json, clazz)
        } catch (e: IOException) {
            null
        } catch (e: JsonParseException) {
            LogUtil.error(TAG, "loadCacheApiData $fileName fail", e)
            null
        }
    }

    /**
     * What the server is told about this app when it loads the home.
     */
    fun getAppInfo(context: Context): AppInfo {
        val serial = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        return AppInfo("android", getVersionName(context), Build.VERSION.RELEASE, serial)
    }

    /**
     * An 11-digit phone number with its middle four digits hidden: "138****5678". Anything else is
     * shown as it is.
     */
    fun getShowPhoneStr(phone: String?): String {
        if (phone == null || phone.length != 11) return phone ?: ""
        return phone.replaceRange(3, 7, "****")
    }

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /**
     * The height of the navigation bar when it is shown at the bottom of the activity, else 0.
     */
    fun getNavigationBarHeightIfRoom(context: Context): Int {
        val navigationBar = (context as? Activity)?.findViewById<View>(android.R.id.navigationBarBackground)
        if (navigationBar == null || navigationBar.visibility != View.VISIBLE) return 0
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) bmp.recycle()
        return output.toByteArray()
    }

    /**
     * The length of text, counting an ASCII character as 1 and any other (a Chinese character) as
     * 2, with the range [start, end) left out: for an InputFilter's dest, the text that stays.
     */
    fun calcTextLength(text: CharSequence, start: Int = 0, end: Int = 0): Int {
        var length = 0
        for (i in text.indices) {
            if (i < start || i >= end) length += charLength(text[i])
        }
        return length
    }

    /**
     * The index at which source[start, end) must be cut so that at least overMax is dropped from
     * its end (lengths as in calcTextLength). start or less means nothing of it fits.
     */
    fun getDeleteIndex(source: CharSequence, start: Int, end: Int, overMax: Int): Int {
        var index = end
        var deleted = 0
        while (index > start && deleted < overMax) {
            index--
            deleted += charLength(source[index])
        }
        // Never keep half of a surrogate pair (an emoji).
        if (index > start && Character.isHighSurrogate(source[index - 1])) index--
        return index
    }

    private fun charLength(c: Char): Int = if (c.code < 128) 1 else 2
}
