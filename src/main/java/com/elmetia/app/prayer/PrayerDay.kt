/*
 * Holds one day's six times and their zone, lists them in display order, picks the next prayer
 * (sunrise skipped, null after isha) and formats times in Arabic.
 */
package com.elmetia.app.prayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class PrayerDay(
    val fajr: Date, val sunrise: Date, val dhuhr: Date,
    val asr: Date, val maghrib: Date, val isha: Date,
    val tz: TimeZone,
) {
    fun rows(): List<Pair<String, Date>> = listOf(
        "الفجر" to fajr, "الشروق" to sunrise, "الظهر" to dhuhr,
        "العصر" to asr, "المغرب" to maghrib, "العشاء" to isha,
    )

    /** Next prayer after `now`; skips the sunrise row. */
    fun nextPrayer(now: Date = Date()): Pair<String, Date>? =
        rows().filter { it.first != "الشروق" }.firstOrNull { it.second.after(now) }

    fun format(d: Date): String {
        val f = SimpleDateFormat("h:mm a", Locale("ar"))
        f.timeZone = tz
        // Format drops seconds, so adding half a minute rounds: 5:12:40 becomes 5:13.
        return f.format(Date(d.time + 30_000)) // round to nearest minute
    }
}
