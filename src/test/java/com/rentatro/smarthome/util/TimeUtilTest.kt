/*
 * Checks how TimeUtil reads the server's UTC timestamps, with and without milliseconds, into local
 * text and epoch milliseconds. The JVM's default zone is pinned to Asia/Shanghai for each test.
 */
package com.rentatro.smarthome.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.util.TimeZone

class TimeUtilTest {

    /**
     * Saved when the test instance is built and put back in tearDown, because the default zone is
     * shared by the whole JVM.
     */
    private val defaultZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // UTC+8 all year, so 20:30 UTC is 04:30 on the next day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(defaultZone)
    }

    @Test
    fun serverUtcTimeIsShownInLocalTime() {
        assertEquals("2021-03-02 04:30:15", TimeUtil.getLocalDateTime("2021-03-01T20:30:15.000Z"))
    }

    @Test
    fun utcTimeWithoutMillisecondsIsReadToo() {
        assertEquals("2021-03-02 04:30:15", TimeUtil.getLocalDateTime("2021-03-01T20:30:15Z"))
    }

    @Test
    fun callersRangesGiveHourMinuteAndMonthDay() {
        // The two numbers cut the full local text "2021-03-02 04:30:15": 11 to 16 gives "04:30",
        // and 5 to 16 gives "03-02 04:30".
        assertEquals("04:30", TimeUtil.getLocalDateTime("2021-03-01T20:30:15.000Z", 11, 16))
        assertEquals("03-02 04:30", TimeUtil.getLocalDateTime("2021-03-01T20:30:15.000Z", 5, 16))
    }

    @Test
    fun timestampIsEpochMillisecondsOfTheUtcTime() {
        assertEquals(1500L, TimeUtil.getTimestampFromUtcStr("1970-01-01T00:00:01.500Z"))
    }

    @Test
    fun missingTimeGivesEmptyTextAndZero() {
        assertEquals("", TimeUtil.getLocalDateTime(null, 11, 16))
        assertEquals(0L, TimeUtil.getTimestampFromUtcStr(""))
    }
}
