/*
 * Finds the next prayer after a given instant. It computes that day's times in the place's time
 * zone and, if today yields none, tomorrow's. It also formats a remaining duration as a countdown.
 */
package com.elmetia.app.prayer

import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Finds the next upcoming prayer and holds the pure countdown helper. */
object NextPrayer {

    data class Next(val name: String, val at: Date)

    /**
     * The next prayer to happen after [now] for the given place, or null if there is none.
     * Checks today, then tomorrow.
     */
    fun compute(lat: Double, lng: Double, tzId: String, methodKey: String, now: Date): Next? {
        val tz = TimeZone.getTimeZone(tzId)
        val today = java.util.Calendar.getInstance(tz).apply { time = now }
        for (dayOffset in 0..1) {
            // Each day is derived from now in the target zone, so PrayerCalc receives the local
            // date there rather than the device's date.
            val day = java.util.Calendar.getInstance(tz).apply {
                time = now
                add(java.util.Calendar.DAY_OF_YEAR, dayOffset)
            }
            // Calendar months are zero-based, hence the +1.
            val times = PrayerCalc.compute(
                lat, lng, tzId, methodKey, false,
                day.get(java.util.Calendar.YEAR),
                day.get(java.util.Calendar.MONTH) + 1,
                day.get(java.util.Calendar.DAY_OF_MONTH),
            )
            // When nextPrayer gives null for today, the loop moves on to tomorrow.
            val next = times.nextPrayer(now) ?: continue
            // On a Friday the midday prayer is labelled Jumu'ah instead of Dhuhr (label only).
            val isFriday = day.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY
            val name = if (next.first == "الظهر" && isFriday) "الجمعة" else next.first
            return Next(name, next.second)
        }
        /**
         * Reached only when neither day yields a prayer after now.
         */
        return null
    }

    /**
     * Formats [ms] milliseconds as HH:MM:SS; negative values are clamped to "00:00:00".
     */
    fun format(ms: Long): String {
        // For example, 3723456 ms becomes 3723 s and prints "01:02:03". Hours are not capped, so
        // 100 hours prints "100:00:00". Locale.US keeps the digits ASCII whatever the device
        // locale.
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return "%02d:%02d:%02d".format(Locale.US, h, m, s)
    }
}
