/*
 * Adapts the built-in palette, adhkar category order, adhan voices and notification titles to the
 * cached remote config. Every lookup goes through cfg(), which turns a missing config or any
 * exception while reading it into null. Each function then hands back its input, the caller's
 * fallback or null. Reordering and relabelling share orderBy, which keys on stable ids, so the
 * same items are always returned.
 */
package com.elmetia.app.remote

import com.elmetia.app.card.CardTheme
import com.elmetia.app.prayer.AdhanVoice

/**
 * Glue between validated remote `config.json` and the UI: orders/relabels the
 * built‑in catalogs, and answers notification titles + shipped defaults.
 * Everything falls back to the compiled in‑code lists whenever no config is
 * cached yet or a section is absent. Ids are unchanged; only order and labels
 * come from the remote.
 */
object RemoteApply {

    private fun cfg() = try { RemoteContent.config } catch (e: Throwable) { null }

    /* ── generic order‑by‑key reorder (local items the config omits go to the end) ── */

    fun <T> orderBy(items: List<T>, order: List<String>?, keyOf: (T) -> String): List<T> {
        if (order.isNullOrEmpty() || items.isEmpty()) return items
        // Maps each key to its position in order; if a key appears twice, its later index wins.
        val rank = HashMap<String, Int>(order.size * 2).apply { order.forEachIndexed { i, v -> put(v, i) } }
        // Keys not in order get a rank above every listed position, so they sort last. Because
        // sortedBy is stable, they keep their original order. For example, order [b,a] and items
        // [a,c,b] give ranks a=1, c=1002, b=0, so the result is [b,a,c].
        return items.sortedBy { rank[keyOf(it)] ?: (order.size + 1000) }
    }

    /* ── colours: reorder the in‑code palette ── */

    fun orderColours(list: List<CardTheme>): List<CardTheme> {
        val cfg = cfg() ?: return list
        return orderBy(list, cfg.paletteOrder) { it.key }
    }

    fun orderCategoryIds(ids: List<String>): List<String> {
        val cfg = cfg() ?: return ids
        return orderBy(ids, cfg.adhkarOrder) { it }
    }

    /* ── adhan voices: relabel + reorder ── */

    /** Remote label for an adhan voice by its stable id, else null (caller uses its built‑in label). */
    fun adhanLabel(id: String): String? =
        cfg()?.adhanVoices?.firstOrNull { it.key == id }?.label

    /** Remote Fajr flag for an adhan voice by its stable id, else null. */
    fun adhanFajr(id: String): Boolean? =
        cfg()?.adhanVoices?.firstOrNull { it.key == id }?.fajr

    fun applyAdhanVoices(list: List<AdhanVoice>): List<AdhanVoice> {
        val cfg = cfg() ?: return list
        val av = cfg.adhanVoices ?: return list
        // Only the label is replaced, through copy. Voices with no remote entry or a null label
        // pass through unchanged.
        val relabelled = list.map { v -> av.firstOrNull { it.key == v.id }?.label?.let { v.copy(label = it) } ?: v }
        // Ordering follows the remote voice list; remote keys with no local voice are ignored.
        return orderBy(relabelled, av.map { it.key }, AdhanVoice::id)
    }

    /* ── notification titles ── fallback when remote config doesn't provide one ── */

    fun title(kind: String, fallback: String): String {
        val notif = cfg()?.notif ?: return fallback
        // An unknown kind and an absent remote title both yield null, which falls back.
        val remote = when (kind) {
            "friday" -> notif.fridayTitle
            "prayer" -> notif.prayerTitle
            "hour" -> notif.hourTitle
            "dhikr" -> notif.dhikrTitle
            else -> null
        }
        return remote ?: fallback
    }
    /**
     * These return null when there is no config, no defaults section or no such field, so the
     * caller keeps its own default.
     */
    fun defaultAppTheme(): Int? = cfg()?.defaults?.theme
    fun defaultAdhanVoice(): String? = cfg()?.defaults?.adhanVoice
    fun defaultRemindersOn(): Boolean? = cfg()?.defaults?.remindersOn
    fun defaultMushafLook(): Boolean? = cfg()?.defaults?.mushafLook
    fun defaultPageSound(): Boolean? = cfg()?.defaults?.pageSound

    /** Parsed remote radio metadata, else null. */
    fun radioMeta(): RemoteValidators.RadioMeta? = try { RemoteContent.radioMetaText?.let(RemoteValidators::radioMeta) } catch (e: Throwable) { null }
}
