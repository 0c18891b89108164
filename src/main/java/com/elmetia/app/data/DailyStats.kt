/*
 * Keeps local progress counters in one private preferences file: today's zikr and dua counts,
 * monthly completion and share totals, per-day share counts, and a set of active days for the
 * streak. record and recordShare write these keys, and today, sharesToday, thisMonth and months
 * read them back. The companion helpers turn the results into display text. Every method expects
 * day keys in the yyyy-MM-dd form made by dayKey, and most of them swallow any Throwable and fall
 * back to zero or empty results.
 */
package com.elmetia.app.data

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * إحصائية الأذكار: عدد أذكار وأدعية اليوم + عدّادات شهرية + سلسلة الأيام المتتالية.
 * كل شيء محلي داخل الهاتف.
 */
class DailyStats(context: Context) {

    private val prefs = context.getSharedPreferences("daily_stats", Context.MODE_PRIVATE)

    data class Today(val azkar: Int, val duas: Int, val streak: Int)

    /** تسجيل إنجاز واحد. آمن دائمًا (ابتلاع أي خطأ). */
    fun record(catId: String, day: String = dayKey()) {
        try {
        // Category membership alone decides which counter grows, so any id not in DUA_CATEGORIES
        // counts as a zikr.
        val isDua = catId in DUA_CATEGORIES
        val lastDay = prefs.getString("day", "")
        val e = prefs.edit()

        var zkr = prefs.getInt("azkar", 0)
        var dua = prefs.getInt("duas", 0)
        // Only one day's counts are kept: when the stored day differs, both counters restart at
        // zero before this increment, so the first record of a new day gives 1 and 0.
        if (lastDay != day) {              // يوم جديد
            zkr = 0; dua = 0
            e.putString("day", day)
        }
        if (isDua) dua++ else zkr++
        e.putInt("azkar", zkr).putInt("duas", dua)

        // سجلّ الأيام النشطة — يُقلَّم لآخر ~400 يوم.
        val days = (prefs.getStringSet("active_days", emptySet()) ?: emptySet()).toMutableSet()
        days += day
        // عدّاد شهري سريع (مجموع الشهر بلا مسح): m_done_YYYY-MM
        val ym = day.substring(0, 7)
        e.putInt("m_done_$ym", prefs.getInt("m_done_$ym", 0) + 1)
        // Zero-padded ASCII keys make the string minimum the oldest day, and only one day is
        // dropped per call.
        if (days.size > 400) days.minOrNull()?.let { days.remove(it) }
        e.putStringSet("active_days", days)
        e.apply()
        } catch (_: Throwable) {}
    }

    /** حالة اليوم: أذكار وأدعية اليوم وسلسلة الأيام. */
    fun today(day: String = dayKey()): Today {
        return try {
        // Counts stored under an earlier day read as zero, while the streak still comes from the
        // active-day set.
        val sameDay = prefs.getString("day", "") == day
        val days = prefs.getStringSet("active_days", emptySet()) ?: emptySet()
        Today(
            if (sameDay) prefs.getInt("azkar", 0) else 0,
            if (sameDay) prefs.getInt("duas", 0) else 0,
            streak(days, day)
        )
        } catch (_: Throwable) { Today(0, 0, 0) }
    }

    /** تسجيل مشاركة واحدة. */
    fun recordShare(day: String = dayKey()) {
        try {
        val ym = day.substring(0, 7)
        prefs.edit()
            .putInt("m_share_$ym", prefs.getInt("m_share_$ym", 0) + 1)
            .putInt("d_share_$day", prefs.getInt("d_share_$day", 0) + 1)
            .apply()
        } catch (_: Throwable) {}
    }

    /** عدد مشاركات اليوم. */
    fun sharesToday(day: String = dayKey()): Int =
        try { prefs.getInt("d_share_$day", 0) } catch (_: Throwable) { 0 }

    /** (الإنجاز، المشاركات) للشهر الذي يقع فيه اليوم المعطى. */
    fun thisMonth(day: String = dayKey()): Month {
        val ym = day.substring(0, 7)
        return Month(ym, prefs.getInt("m_done_$ym", 0), prefs.getInt("m_share_$ym", 0))
    }

    data class Month(val ym: String, val done: Int, val shared: Int)

    /** الأشهر المسجّلة (الأحدث أولاً). */
    fun months(): List<Month> {
        return try {
        // Both prefixes end in _yyyy-MM, so the text after the last underscore is the month; the
        // set merges months that have only completions or only shares, and descending string order
        // puts the newest first.
        val keys = prefs.all.keys.filter { it.startsWith("m_done_") || it.startsWith("m_share_") }
            .map { it.substringAfterLast('_') }.toSet().sortedDescending()
        keys.map { ym -> Month(ym, prefs.getInt("m_done_$ym", 0), prefs.getInt("m_share_$ym", 0)) }
        } catch (t: Throwable) { emptyList() }
    }

    fun registerListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        try { prefs.registerOnSharedPreferenceChangeListener(l) } catch (_: Throwable) {}
    }
    fun unregisterListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        try { prefs.unregisterOnSharedPreferenceChangeListener(l) } catch (_: Throwable) {}
    }

    companion object {
        val DUA_CATEGORIES = setOf(
            "general", "quran_duas", "jami", "distress", "sick", "travel",
            "deceased", "gratitude", "masjid", "home_in", "home_out"
        )

        /**
         * Locale.US keeps the digits ASCII so substring and string ordering work, and the date
         * follows the device's default time zone.
         */
        fun dayKey(ms: Long = System.currentTimeMillis()): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

        private fun prev(day: String): String {
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Stepping back through Calendar handles month and year boundaries.
            val cal = Calendar.getInstance().apply { time = f.parse(day)!! }
            cal.add(Calendar.DAY_OF_MONTH, -1)
            return f.format(cal.time)
        }

        /** السلسلة = أيام متتالية. إن لم يكمل اليوم بعد تُحسب حتى البارحة. */
        fun streak(active: Set<String>, today: String): Int {
            // Example: today inactive, yesterday and the day before active, the day before that
            // inactive, so counting starts at yesterday and returns 2.
            var d = if (today in active) today else prev(today)
            var c = 0
            while (d in active) { c++; d = prev(d) }
            return c
        }

        private val MONTHS = arrayOf("يناير","فبراير","مارس","أبريل","مايو","يونيو","يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر")

        /** اسم الشهر + السنة من "YYYY-MM". */
        fun monthName(ym: String): String {
            // The month digits sit at positions 5 and 6, and coerceIn keeps the index within
            // 0..11; for example "03" gives index 2.
            val mi = ym.substring(5, 7).toInt()
            return "${MONTHS[mi.coerceIn(1, 12) - 1]} ${arabic(ym.substring(0, 4).toInt())}"
        }

        /** اختصار رقم كبير: 235000 → «235 ألف». */
        fun compact(n: Int): String = when {
            n < 10_000 -> arabic(n)
            // Integer division truncates: 235000 gives 235 with the thousand word, 9999 stays
            // plain, and 1500000 gives 1 with the million word.
            n < 1_000_000 -> "${arabic(n / 1000)} ألف"
            else -> "${arabic(n / 1_000_000)} مليون"
        }

        /** أرقام بالأرقام الإنجليزية. */
        fun arabic(n: Int): String = n.toString()

        /** السطر المعروض لإحصائية اليوم. */
        fun label(t: Today): String =
            "أذكار اليوم: ${arabic(t.azkar)}   •   أدعية اليوم: ${arabic(t.duas)}\n" +
            "أيام متتالية: ${arabic(t.streak)}"
    }
}
