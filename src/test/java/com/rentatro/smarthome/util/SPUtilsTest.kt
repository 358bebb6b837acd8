/*
 * Checks SPUtils under Robolectric with a plain Application: absent and removed keys give the
 * caller's default, and values of each stored type come back through the indexing operator.
 * Putting null removes a key.
 */
package com.rentatro.smarthome.util

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SPUtilsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun keyNeverStoredGivesTheDefault() {
        assertEquals("", SPUtils.get(context, "userId", ""))
        assertEquals(0L, SPUtils.get(context, "alarmUnReadNum", 0L))
    }

    @Test
    fun storedValueComesBackThroughTheOperatorForm() {
        SPUtils.put(context, "token", "t1")
        SPUtils.put(context, "expireAt", 1700L)
        SPUtils.put(context, "isAppIntroShow", true)
        // SPUtils[context, key, default] is the operator form of SPUtils.get, read here for a
        // String, a Long and a Boolean.
        assertEquals("t1", SPUtils[context, "token", ""] as String)
        assertEquals(1700L, SPUtils[context, "expireAt", 0L] as Long)
        assertEquals(true, SPUtils[context, "isAppIntroShow", false] as Boolean)
    }

    @Test
    fun removedKeyGivesTheDefault() {
        SPUtils.put(context, "homeId", "h1")
        SPUtils.remove(context, "homeId")
        assertEquals("", SPUtils[context, "homeId", ""])
    }

    @Test
    fun puttingNullRemovesTheKey() {
        SPUtils.put(context, "hubId", "hub1")
        // A null value is not stored; the key is removed, so the default "" comes back.
        SPUtils.put(context, "hubId", null)
        assertEquals("", SPUtils[context, "hubId", ""])
    }
}
