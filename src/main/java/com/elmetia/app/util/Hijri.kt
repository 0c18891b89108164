/*
 * Formats a date, today by default, in the Hijri calendar as an Arabic label and supplies the
 * disclaimer text, preferring a remote one.
 */
package com.elmetia.app.util

import com.elmetia.app.remote.RemoteContent
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.util.Locale

/**
 * Offline Hijri date via java.time.chrono.HijrahDate.
 *
 * The displayed date is computational (Umm al-Qura calendar) and may
 * differ by a day from the official moon-sighting announcement, hence the
 * disclaimer.
 */
object Hijri {

    /** Bundled disclaimer, used when the remote config provides none. */
    const val DISCLAIMER = "التاريخ الهجري حسابي (تقويم أم القرى) وقد يختلف يومًا عن الإعلان الرسمي لرؤية الهلال"

    private val months = arrayOf(
        "محرم", "صفر", "ربيع الأول", "ربيع الآخر",
        "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان",
        "رمضان", "شوال", "ذو القعدة", "ذو الحجة",
    )

    /** Today's Hijri date as an Arabic label, e.g. "15 رمضان 1447 هـ". */
    fun todayLabel(date: LocalDate = LocalDate.now()): String {
        // Dates outside the range the Hijrah chronology supports make this throw a
        // DateTimeException.
        val h = HijrahDate.from(date)
        val day = h.get(ChronoField.DAY_OF_MONTH)
        // MONTH_OF_YEAR runs from 1 to 12, so subtracting one indexes the months array; for
        // example, 9 gives رمضان.
        val month = months[h.get(ChronoField.MONTH_OF_YEAR) - 1]
        val year = h.get(ChronoField.YEAR)
        // Locale.US keeps the day and year in ASCII digits whatever the default locale is, even
        // after Arabic.wrap has set it to Arabic.
        return String.format(Locale.US, "%d %s %d هـ", day, month, year)
    }

    /** The remote disclaimer if published, otherwise [DISCLAIMER]. */
    fun disclaimer(): String = RemoteContent.config?.hijriDisclaimer ?: DISCLAIMER
}
