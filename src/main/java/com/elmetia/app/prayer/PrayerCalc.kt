/*
 * Computes one day's six prayer times on the device with the adhan library, from coordinates, a
 * date, a calculation method name and a madhab flag. It pairs the times with the location's
 * timezone so callers can format them in that zone.
 */
package com.elmetia.app.prayer

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Offline prayer times via com.batoulapps:adhan (pure on-device math). Returns the day's prayer
 * times together with the location's IANA timezone.
 */
object PrayerCalc {

    /** Method key → Arabic label. */
    val METHOD_LABELS = listOf(
        "MUSLIM_WORLD_LEAGUE" to "رابطة العالم الإسلامي",
        "EGYPTIAN" to "الهيئة المصرية العامة للمساحة",
        "UMM_AL_QURA" to "أم القرى (مكة)",
        "DUBAI" to "دبي",
        "QATAR" to "قطر",
        "KUWAIT" to "الكويت",
        "KARACHI" to "جامعة كراتشي",
        "NORTH_AMERICA" to "أمريكا الشمالية (ISNA)",
        "MOON_SIGHTING_COMMITTEE" to "لجنة رؤية الهلال",
        "SINGAPORE" to "سنغافورة"
    )

    fun compute(lat: Double, lng: Double, tzId: String, methodKey: String, hanafi: Boolean,
                year: Int, month: Int, day: Int): PrayerDay {
        // The key must match a CalculationMethod enum name exactly, as the METHOD_LABELS keys do;
        // any other string falls back to Muslim World League.
        val m = try { CalculationMethod.valueOf(methodKey) } catch (e: Exception) { CalculationMethod.MUSLIM_WORLD_LEAGUE }
        val p = m.getParameters()
        // Egyptian method: shift Dhuhr by -1 min.
        if (m == CalculationMethod.EGYPTIAN) p.adjustments.dhuhr = -1
        // Hanafi makes Asr later than the Shafi setting does.
        p.madhab = if (hanafi) Madhab.HANAFI else Madhab.SHAFI
        val times = PrayerTimes(Coordinates(lat, lng), DateComponents(year, month, day), p)
        return PrayerDay(
            times.fajr, times.sunrise, times.dhuhr,
            times.asr, times.maghrib, times.isha,
            TimeZone.getTimeZone(tzId)
        )
    }

    /**
     * The weekday is decided in the device's default timezone, not the prayer location's.
     */
    fun isFriday(d: Date): Boolean = Calendar.getInstance().apply { time = d }[Calendar.DAY_OF_WEEK] == Calendar.FRIDAY
}
