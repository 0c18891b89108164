/*
 * Classifies a moment as the morning, evening or other voice window, and finds when the next
 * morning or evening window starts, using prayer times computed for the user's configured location
 * and method. current and nextStart both resolve the target through resolvePrayerTarget with a
 * fresh SettingsStore, then compute the day's times with PrayerCalc in the target's time zone.
 * Both fall back to fixed device-clock hours when any step throws. windowFrom holds the pure
 * classification, so it runs the same with or without prayer times. No state is kept between
 * calls.
 */
package com.elmetia.app.remind

import android.content.Context
import com.elmetia.app.prayer.resolvePrayerTarget
import java.util.Date

/**
 * Voice windows computed on-device from today's prayer times at the
 * user's location / method.
 *
 *   morning = [Fajr, noon)
 *   evening = from Asr onwards
 *   other   = otherwise
 *
 * When the prayer times can't be computed, clock hours are used instead
 * (morning 05:00-11:59, evening 15:00-23:59).
 */
object VoiceWindows {
    const val MORNING = "morning"
    const val EVENING = "evening"
    const val ANY = "any"
    const val OTHER = "other"

    /**
     * The calendar date passed to PrayerCalc is taken in the target's zone, not the device's, so
     * near midnight the two can name different days.
     */
    fun current(context: Context, now: Date = Date()): String {
        return runCatching {
            val t = resolvePrayerTarget(context, com.elmetia.app.data.SettingsStore(context))
            val tz = java.util.TimeZone.getTimeZone(t.tz)
            val nowCal = java.util.Calendar.getInstance(tz).apply { time = now }
            val today = com.elmetia.app.prayer.PrayerCalc.compute(
                t.lat, t.lng, t.tz, t.method, false,
                nowCal.get(java.util.Calendar.YEAR),
                nowCal.get(java.util.Calendar.MONTH) + 1,
                nowCal.get(java.util.Calendar.DAY_OF_MONTH)
            )
            windowFrom(now, today.fajr, today.asr, tz)
        }.getOrElse {
            // Passing null times forces windowFrom onto its clock-hour branch, read in the
            // device's default zone.
            windowFrom(now, null, null, java.util.TimeZone.getDefault())
        }
    }

    /**
     * With both times present, the morning test runs first. For example, with Fajr 04:30 and Asr
     * 15:40, 10:00 gives morning, 13:00 gives other and 16:00 gives evening. 03:00 also gives
     * other, because it is before both times. Noon is today's 12:00:00.000 in tz.
     */
    fun windowFrom(now: Date, fajr: Date?, asr: Date?, tz: java.util.TimeZone): String {
        val nowCal = java.util.Calendar.getInstance(tz).apply { time = now }
        val noon = java.util.Calendar.getInstance(tz).apply {
            time = now
            set(java.util.Calendar.HOUR_OF_DAY, 12); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.time
        if (fajr != null && asr != null) {
            return when {
                !now.before(fajr) && now.before(noon) -> MORNING
                !now.before(asr) -> EVENING
                else -> OTHER
            }
        }
        // On the clock fallback both ranges are inclusive, so hours 0 to 4 and 12 to 14 give
        // other.
        val h = nowCal.get(java.util.Calendar.HOUR_OF_DAY)
        return when { h in 5..11 -> MORNING; h in 15..23 -> EVENING; else -> OTHER }
    }

    /** Epoch-ms of the next occurrence of the given window's anchor
     *  (Fajr for morning, Asr for evening) AFTER [nowMs], computed
     *  locally. Falls back to 05:00 / 15:00 device time if the engine
     *  can't compute. */
    fun nextStart(context: Context, window: String, nowMs: Long = System.currentTimeMillis()): Long {
        return runCatching {
            val t = resolvePrayerTarget(context, com.elmetia.app.data.SettingsStore(context))
            val tz = java.util.TimeZone.getTimeZone(t.tz)
            // today + next 2 days, so the next anchor is found even when
            // today's has already passed.
            for (d in 0..2) {
                val cal = java.util.Calendar.getInstance(tz).apply {
                    timeInMillis = nowMs
                    add(java.util.Calendar.DAY_OF_YEAR, d)
                }
                val ap = com.elmetia.app.prayer.PrayerCalc.compute(
                    t.lat, t.lng, t.tz, t.method, false,
                    cal.get(java.util.Calendar.YEAR),
                    cal.get(java.util.Calendar.MONTH) + 1,
                    cal.get(java.util.Calendar.DAY_OF_MONTH)
                )
                // Any window value other than MORNING anchors on Asr.
                val anchor = if (window == MORNING) ap.fajr else ap.asr
                val startMs = anchor.time
                // An anchor exactly equal to nowMs is not returned, since it must lie strictly
                // after it. This return leaves nextStart directly, because runCatching is inline.
                if (startMs > nowMs) return startMs
            }
            nowMs + 24L * 60L * 60_000L // fallback: +24h (should not happen)
        }.getOrElse {
            // This uses the device's default zone. For example, an evening window at 16:20 gives
            // tomorrow 15:00, while at 09:00 it gives today 15:00.
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = nowMs }
            val h = if (window == MORNING) 5 else 15
            val start = cal.apply {
                if (cal.get(java.util.Calendar.HOUR_OF_DAY) < h) {
                    set(java.util.Calendar.HOUR_OF_DAY, h); set(java.util.Calendar.MINUTE, 0)
                    set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
                } else {
                    add(java.util.Calendar.DAY_OF_YEAR, 1)
                    set(java.util.Calendar.HOUR_OF_DAY, h); set(java.util.Calendar.MINUTE, 0)
                    set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
                }
            }
            start.timeInMillis
        }
    }
}
