package com.rentatro.smarthome.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings and session, kept in one SharedPreferences file. Values are String, Boolean
 * or Long.
 */
object SPUtils {

    private const val FILE_NAME = "share_data"

    /**
     * A null value removes the key, so a later get gives the default. A null context does nothing.
     */
    fun put(context: Context?, key: String, value: Any?) {
        val editor = prefs(context)?.edit() ?: return
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            else -> throw IllegalArgumentException("SPUtils cannot store ${value.javaClass.name} under $key")
        }
        editor.apply()
    }

    /**
     * The stored value, typed like the default, or the default when the key was never stored or
     * the context is null. Callers cast it: `SPUtils[ctx, "userId", ""] as String`.
     */
    operator fun get(context: Context?, key: String, default: Any): Any {
        val sp = prefs(context) ?: return default
        return when (default) {
            is String -> sp.getString(key, default) ?: default
            is Boolean -> sp.getBoolean(key, default)
            is Long -> sp.getLong(key, default)
            else -> throw IllegalArgumentException("SPUtils cannot read ${default.javaClass.name} under $key")
        }
    }

    fun remove(context: Context?, key: String) {
        prefs(context)?.edit()?.remove(key)?.apply()
    }

    fun clear(context: Context?) {
        prefs(context)?.edit()?.clear()?.apply()
    }

    private fun prefs(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
}
