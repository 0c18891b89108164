/*
 * Checks PrayerCalc.compute for a fixed place, time zone and date, so the expected values never
 * shift from run to run. The six times must come back in day order, and dhuhr must fall on a known
 * minute. The Hanafi flag must move asr later, and an unknown method name must give the same times
 * as MUSLIM_WORLD_LEAGUE.
 */
package com.elmetia.app.prayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.TimeZone

class PrayerCalcTest {
    /**
     * A new formatter is set to the day's zone on each call, so times read as local clock time
     * rather than in the JVM's default zone.
     */
    private fun hm(d: java.util.Date, tz: TimeZone) =
        SimpleDateFormat("HH:mm").apply { timeZone = tz }.format(d)

    @Test
    fun computesTheDaysTimesInOrderForAPlaceAndMethod() {
        val day = PrayerCalc.compute(21.4225, 39.8262, "Asia/Riyadh", "UMM_AL_QURA", false, 2024, 6, 1)
        val times = listOf(day.fajr, day.sunrise, day.dhuhr, day.asr, day.maghrib, day.isha)
        assertEquals(times.sortedBy { it.time }, times)
        assertEquals("12:19", hm(day.dhuhr, day.tz))
        val hanafi = PrayerCalc.compute(21.4225, 39.8262, "Asia/Riyadh", "UMM_AL_QURA", true, 2024, 6, 1)
        assertTrue(hanafi.asr.after(day.asr))
        val unknown = PrayerCalc.compute(21.4225, 39.8262, "Asia/Riyadh", "NOPE", false, 2024, 6, 1)
        val mwl = PrayerCalc.compute(21.4225, 39.8262, "Asia/Riyadh", "MUSLIM_WORLD_LEAGUE", false, 2024, 6, 1)
        // Compared as HH:mm strings, so the fallback only has to agree with MUSLIM_WORLD_LEAGUE to
        // the minute, row by row.
        assertEquals(mwl.rows().map { hm(it.second, day.tz) }, unknown.rows().map { hm(it.second, day.tz) })
    }
}
