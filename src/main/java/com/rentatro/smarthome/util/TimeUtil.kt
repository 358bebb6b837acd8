package com.rentatro.smarthome.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The server sends times in UTC as "2021-03-01T08:30:00.000Z" (the milliseconds may be left out);
 * the app shows them in the device's time zone.
 */
object TimeUtil {

    private const val LOCAL_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val UI_PATTERN = "yyyy-MM-dd HH:mm"
    private val UTC_PATTERNS = arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")

    /**
     * The UTC time as local "yyyy-MM-dd HH:mm:ss", cut to [start, end): (11, 16) gives "HH:mm",
     * (5, 16) gives "MM-dd HH:mm". Empty for a missing or unreadable time.
     */
    fun getLocalDateTime(utc: String?, start: Int = 0, end: Int = LOCAL_PATTERN.length): String {
        val timestamp = parseUtc(utc) ?: return ""
        return timeStamp2Date(timestamp).substring(start, end)
    }

    /**
     * Epoch milliseconds of the UTC time, 0 for a missing or unreadable time.
     */
    fun getTimestampFromUtcStr(utc: String?): Long = parseUtc(utc) ?: 0L

    fun getUITimeFromStamp(timestamp: Long): String = format(UI_PATTERN, timestamp)

    fun timeStamp2Date(timestamp: Long): String = format(LOCAL_PATTERN, timestamp)

    /**
     * The UTC time as local "yyyy-MM-dd HH:mm".
     */
    fun getDateStr(utc: String): String = getLocalDateTime(utc, 0, UI_PATTERN.length)

    private fun format(pattern: String, timestamp: Long): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(timestamp)

    private fun parseUtc(utc: String?): Long? {
        if (utc.isNullOrEmpty()) return null
        for (pattern in UTC_PATTERNS) {
            val sdf = SimpleDateFormat(pattern, Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            try {
                return sdf.parse(utc)?.time
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return null
    }
}
