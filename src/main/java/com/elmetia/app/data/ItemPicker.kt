/*
 * Picks the next Dikr to show, in order or at random, from items filtered by explicit ids or
 * otherwise by enabled categories. The caller keeps the recent-id history: pick reads it and
 * remember appends to it. The time helpers map an hour and weekday to category ids and test quiet
 * hours.
 */
package com.elmetia.app.data

import java.util.Calendar
import java.util.Random

object ItemPicker {

    /** Главный режим: возвращает следующий/случайный пункт.
     *  Если передан непустой [selectedIds] — работает только по ним (ручной режим,
     *  поверх включения категорий). Иначе — правило по чекбоксам категорий. */
    fun pick(
        items: List<Dikr>,
        enabledCats: Set<String>,
        random: Boolean,
        lastIds: List<String>,
        rng: Random = Random(),
        selectedIds: Set<String> = emptySet(),
    ): Dikr? {
        val pool = if (selectedIds.isNotEmpty()) {
            items.filter { it.id in selectedIds }
        } else {
            items.filter { it.catId in enabledCats }
        }
        if (pool.isEmpty()) return null

        if (!random) {
            val lastId = lastIds.lastOrNull()
            // An unknown or absent last id gives -1, so the walk starts at pool[0]; pool [a, b, c]
            // after c gives (2 + 1) % 3 = 0, wrapping to a.
            val idx = pool.indexOfFirst { it.id == lastId }
            return pool[(idx + 1) % pool.size]
        }
        val notRecent = pool.filterNot { it.id in lastIds }
        // If every pool item is recent, the whole pool is used, so a result is always returned.
        val src = if (notRecent.isNotEmpty()) notRecent else pool
        return src[rng.nextInt(src.size)]
    }

    fun remember(lastIds: List<String>, newId: String, keep: Int = 10): List<String> =
        (lastIds + newId).takeLast(keep)

    fun windowCategories(hourOfDay: Int, dayOfWeek: Int): List<String> {
        // Hours 12 to 14 match no time category.
        val tod = when (hourOfDay) {
            in 4..11 -> "morning"
            in 15..21 -> "evening"
            in 22..23, in 0..3 -> "sleep"
            else -> null
        }
        val list = mutableListOf<String>()
        if (dayOfWeek == Calendar.FRIDAY) list.add("friday")
        if (tod != null) list.add(tod)
        return list
    }

    /** Оставляет только включённые категории, подходящие сейчас по времени.
     *  Если ни одной не подошло — возвращает все включённые, чтобы не
     *  оставлять пользователя без пула. */
    fun timeMatched(enabledCats: Set<String>, hourOfDay: Int, dayOfWeek: Int): Set<String> {
        val timeCats = windowCategories(hourOfDay, dayOfWeek).toSet()
        val matched = enabledCats.intersect(timeCats)
        return if (matched.isNotEmpty()) matched else enabledCats
    }

    fun isQuietHour(hourOfDay: Int, quietStart: Int, quietEnd: Int): Boolean {
        // Start after end wraps midnight: 22 to 7 makes 23 quiet but not 7.
        if (quietStart == quietEnd) return false
        return if (quietStart < quietEnd) hourOfDay in quietStart until quietEnd
               else hourOfDay >= quietStart || hourOfDay < quietEnd
    }
}
