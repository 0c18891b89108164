/*
 * Records the days the app was marked, as epoch-day numbers in one comma-separated preference
 * string. From them it derives a total count and the current unbroken run ending today.
 */
package com.elmetia.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/**
 * Серия дней: хранит отмеченные дни (epoch day) строкой через запятую.
 */
object StreakStore {
    private const val PREFS = "streak"
    private const val KEY = "days"
    private const val KEEP = 400   // сколько последних дней хранится

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun days(c: Context): Set<Long> =
        (prefs(c).getString(KEY, "") ?: "")
            .split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()

    /** Отмечает сегодняшний день и возвращает число отмеченных дней. */
    fun markToday(c: Context): Int {
        val epoch = LocalDate.now().toEpochDay()
        // Marking the same day twice keeps the size; past 400 days the oldest are dropped.
        val d = (days(c) + epoch).sorted().takeLast(KEEP).toSet()
        prefs(c).edit().putString(KEY, d.joinToString(",")).apply()
        return d.size
    }

    fun count(c: Context): Int = days(c).size

    /** Длина непрерывной серии, заканчивающейся сегодня; 0, если сегодня не отмечен. */
    fun currentRun(c: Context): Int {
        val d = days(c)
        var day = LocalDate.now().toEpochDay()
        if (!d.contains(day)) return 0
        var run = 0
        while (d.contains(day)) { run++; day-- }
        return run
    }
}
