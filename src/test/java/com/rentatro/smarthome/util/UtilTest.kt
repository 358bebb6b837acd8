/*
 * Checks Util's cache of API data and its text-length counting, where a Chinese character counts
 * as two, under Robolectric with a plain Application.
 */
package com.rentatro.smarthome.util

import android.app.Application
import android.content.Context
import com.rentatro.smarthome.beans.AppInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UtilTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun cachedApiDataIsLoadedBack() {
        val info = AppInfo("android", "1.0", "15", "s1", owner = false)
        Util.cacheApiData(context, "home_response", info)
        assertEquals(info, Util.loadCacheApiData(context, "home_response", AppInfo::class.java))
    }

    @Test
    fun missingCacheGivesNull() {
        // A key that was never cached gives null rather than an empty object.
        assertNull(Util.loadCacheApiData(context, "weather_data", AppInfo::class.java))
    }

    @Test
    fun textLengthCountsChineseAsTwoAndLeavesOutTheReplacedRange() {
        // "a中b" counts 1 + 2 + 1 = 4. Leaving out index 2 to 3, which is the "b", gives 3.
        assertEquals(4, Util.calcTextLength("a中b"))
        assertEquals(3, Util.calcTextLength("a中b", 2, 3))
    }

    @Test
    fun deleteIndexCutsWholeCharactersFromTheEnd() {
        // Dropping 3 takes 文 (2) and then 中 (2): "ab" stays.
        assertEquals(2, Util.getDeleteIndex("ab中文", 0, 4, 3))
    }
}
