/*
 * Tracks daily achievement bits and unlock progress in the "missions" preferences. Sharing the app
 * or a card and finishing a tasbih group each set one bit of the day's flags through mark. The
 * first time a day has all three bits, it counts once toward DAYS. counterTap feeds tasbihItem
 * after 33 taps of a phrase, and itemDone feeds both tasbih and background rounds. A background
 * round counts once per day when morning and evening are both finished. The companion turns
 * counted days and rounds into how many colours, ornaments, fonts and background groups are open.
 */
package com.elmetia.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Трекер миссий: засчитанные дни (полный набор достижений дня),
 * раунды фонов и число отправленных карточек хранятся в настройках «missions».
 */
class Missions(context: Context) {
    private val prefs = context.getSharedPreferences("missions", Context.MODE_PRIVATE)

    /**
     * Stored counts are clamped to their caps, so callers never see a value below zero or above
     * DAYS or BG_ROUNDS.
     */
    fun daysDone(): Int = prefs.getInt("days", 0).coerceIn(0, DAYS)
    fun bgRounds(): Int = prefs.getInt("bg_rounds", 0).coerceIn(0, BG_ROUNDS)
    /** Сколько раз делились карточкой. */
    fun cardShares(): Int = prefs.getInt("card_shares", 0)

    /** Битовое поле достижений дня: 1 = app, 2 = tasbih, 4 = card. */
    fun flags(day: String = DailyStats.dayKey()): Int = prefs.getInt("f_$day", 0)

    /** Ставит достижение дня; на полном наборе (1|2|4) день засчитывается —
     *  ровно один раз (last_day) и не больше [DAYS] дней. */
    private fun mark(bit: Int, day: String) {
        try {
            val f = flags(day) or bit
            val editor = prefs.edit().putInt("f_$day", f)
            // The infix or binds tighter than ==, so this compares f with 7; last_day stops a
            // second count on the same day even if mark runs again.
            if (f == 1 or 2 or 4 && prefs.getString("last_day", "") != day && daysDone() < DAYS) {
                editor.putInt("days", daysDone() + 1).putString("last_day", day)
            }
            editor.apply()
        } catch (e: Throwable) {
        }
    }

    fun appShared(day: String = DailyStats.dayKey()) = mark(APP, day)

    /** Поделился карточкой — дополнительно увеличивает [cardShares]. */
    fun cardShared(day: String = DailyStats.dayKey()) {
        try {
            // The share count grows even when the day already has its card bit.
            prefs.edit().putInt("card_shares", cardShares() + 1).apply()
        } catch (e: Throwable) {
        }
        mark(CARD, day)
    }

    /** Отмечает пункт тасбиха за день; когда отмечена вся его группа из
     *  [TASBIH_SETS], засчитывается tasbih дня. */
    private fun tasbihItem(itemId: String, day: String) {
        try {
            val group = TASBIH_SETS.firstOrNull { itemId in it } ?: return
            val key = "t_$day"
            // The set is copied because a set returned by getStringSet must not be modified in
            // place.
            val done = (prefs.getStringSet(key, emptySet()) ?: emptySet()).toMutableSet()
            done += itemId
            prefs.edit().putStringSet(key, done).apply()
            // A single full group is enough: p2a, p2b and p2c all done sets TASBIH even if no s4
            // item is.
            if (done.containsAll(group)) mark(TASBIH, day)
        } catch (e: Throwable) {
        }
    }

    /** Считает нажатия по фразе счётчика за день; начиная с 33-го нажатия
     *  отмечает соответствующий пункт тасбиха. */
    fun counterTap(phrase: String, day: String = DailyStats.dayKey()) {
        try {
            // Unknown phrases return early and count nothing.
            val itemId = when (phrase) {
                "subhan" -> "p2a"
                "hamd" -> "p2b"
                "akbar" -> "p2c"
                else -> return
            }
            val key = "ct_${day}_$phrase"
            val now = prefs.getInt(key, 0) + 1
            prefs.edit().putInt(key, now).apply()
            // Every tap from the 33rd on adds the same item again, which the set and the bit OR
            // leave unchanged.
            if (now >= 33) tasbihItem(itemId, day)
        } catch (e: Throwable) {
        }
    }

    /** Наибольшее число отмеченных за день пунктов в одной группе [TASBIH_SETS]. */
    fun tasbihToday(day: String = DailyStats.dayKey()): Int {
        val done = prefs.getStringSet("t_$day", emptySet()) ?: emptySet()
        // With nothing done for the day this returns 0.
        return TASBIH_SETS.maxOf { set -> set.count { it in done } }
    }

    /** Пункт [itemId] категории [catId] (всего [total] пунктов) выполнен:
     *  учитывается для тасбиха, а для утренней/вечерней категории — раунд
     *  фонов засчитывается, когда обе категории пройдены за один день. */
    fun itemDone(catId: String, itemId: String, total: Int, day: String = DailyStats.dayKey()) {
        tasbihItem(itemId, day)

        try {
            if (catId != "morning" && catId != "evening") return
            val key = "b_${catId}_$day"
            val done = (prefs.getStringSet(key, emptySet()) ?: emptySet()).toMutableSet()
            done += itemId
            val editor = prefs.edit().putStringSet(key, done)
            val other = if (catId == "morning") "evening" else "morning"
            val otherDone = prefs.getStringSet("b_${other}_$day", emptySet()) ?: emptySet()
            // Until itemDone has run once for the other category, its total is missing and
            // Int.MAX_VALUE keeps the round from counting.
            val otherTotal = prefs.getInt("tot_$other", Int.MAX_VALUE)
            editor.putInt("tot_$catId", total)
            // A round needs this category at or above its total and the other at or above its
            // stored total on the same day, and bg_last limits it to one count per day.
            if (done.size >= total && otherDone.size >= otherTotal &&
                prefs.getString("bg_last", "") != day && bgRounds() < BG_ROUNDS
            ) {
                editor.putInt("bg_rounds", bgRounds() + 1).putString("bg_last", day)
            }
            editor.apply()
        } catch (e: Throwable) {
        }
    }

    fun registerListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        try {
            prefs.registerOnSharedPreferenceChangeListener(l)
        } catch (e: Throwable) {
        }
    }

    fun unregisterListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        try {
            prefs.unregisterOnSharedPreferenceChangeListener(l)
        } catch (e: Throwable) {
        }
    }

    companion object {
        const val APP = 1
        const val TASBIH = 2
        const val CARD = 4
        const val DAYS = 10
        const val BG_ROUNDS = 2
        /** Сколько раз нужно поделиться карточкой для водяного знака. */
        const val CARDS_FOR_WATERMARK = 5
        /** Группы пунктов тасбиха; группа, отмеченная целиком, засчитывает tasbih дня. */
        val TASBIH_SETS = listOf(
            setOf("p2a", "p2b", "p2c"),
            setOf("s4a", "s4b", "s4c"),
        )

        val BASE_COLOURS = listOf(
            "g1", "g3", "b1", "b2", "w1", "w2", "p1", "n1", "n2", "k1", "g2", "b3", "w3", "p2", "n3",
        )
        /** Порядок, в котором открываются дополнительные цвета (см. [colours]). */
        val COLOUR_ORDER = listOf(
            "g4", "b4", "w4", "p3", "n4", "t1", "y1", "o1", "p4", "s1", "t2", "r1", "g5", "b5", "w5",
        )
        fun colours(days: Int): Int {
            val d = days.coerceIn(0, DAYS)
            // Rounds up d * 15 / DAYS: one day gives 15 + 24 / 10 = 17, ten days 15 + 159 / 10 =
            // 30, the size of both colour lists together.
            return 15 + (d * 15 + DAYS - 1) / DAYS  // первая миссия сразу, полный за декаду
        }
        fun ornaments(days: Int): Int = 10 + days.coerceIn(0, DAYS)  // one each
        fun fonts(days: Int): Int =
            3 + listOf(4, 7, 10).count { days >= it }

        /** Группы фонов: две сразу и ещё по одной за каждый раунд (до [BG_ROUNDS]). */
        fun backgroundGroups(rounds: Int): List<String> =
            listOf("day", "sunrise", "sunset", "night")
                .take(rounds.coerceIn(0, BG_ROUNDS) + 2)
        /** Стикеры открываются с третьего засчитанного дня. */
        fun stickersOpen(days: Int): Boolean = days >= 3
        /** Водяной знак: семь засчитанных дней и [CARDS_FOR_WATERMARK] карточек. */
        fun watermarkOpen(days: Int, cards: Int): Boolean =
            days >= 7 && cards >= CARDS_FOR_WATERMARK
    }
}
