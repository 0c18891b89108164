/*
 * Turns downloaded index bytes into a RemoteIndex. Size, version, pack count or malformed JSON
 * rejects the whole index, while individual bad pack entries are only skipped. Each surviving
 * entry becomes a PackRef with a trimmed label and a normalised use.
 */
package com.elmetia.app.remote

import org.json.JSONObject

/**
 * التحقّق من الفهرس:
 *   v=1، حجم ≤64KB، عدد الحزم ≤40. كل مرجع: المعرّف والنوع معروفان، الملف يطابق
 *   /^[a-z0-9_-]{1,40}\.(json|mp3)$/، الهاش hex64، 0<size≤حدّ نوعه، version≥1، لا تكرار،
 *   mp3 للصوت فقط، و minApp ≤ إصدار التطبيق. الحزم المخالفة تُتخطّى والصالحة تمرّ؛
 *   الفهرس المعطوب كاملاً يُعيد null.
 */
object RemoteIndexParser {
    val TYPES = setOf("colours", "ornaments", "backgrounds", "notices",
        "radio", "adhkar", "audio", "flags", "wallpapers")
    private val FILE = Regex("^[a-z0-9_\\-]{1,40}\\.(json|mp3)$")
    private val ID = Regex("^[a-z0-9_\\-]{1,40}$")
    private val HEX = Regex("^[0-9a-f]{64}$")

    /**
     * Only audio gets the larger cap: 2500 KB, against 200 KB for every other type.
     */
    fun maxSize(type: String): Int = if (type == "audio") RemoteLimits.AUDIO_MAX else RemoteLimits.TEXT_PACK_MAX

    fun parse(bytes: ByteArray, appVersion: Int): RemoteIndex? {
        // The check runs on the raw bytes before decoding, so an oversized index is never parsed.
        if (bytes.size > RemoteLimits.INDEX_MAX) return null
        return try {
            val o = JSONObject(String(bytes, Charsets.UTF_8))
            if (o.optInt("v", 0) != 1) return null
            val arr = o.getJSONArray("packs")
            if (arr.length() > RemoteLimits.MAX_PACKS) return null
            val packs = ArrayList<PackRef>(arr.length())
            val ids = HashSet<String>()
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                // getString and getInt throw on a missing field, which aborts the whole index
                // instead of skipping that entry.
                val id = p.getString("id"); val type = p.getString("type")
                // The hash is lowercased before the HEX check, so uppercase hex is accepted.
                val file = p.getString("file"); val sha = p.getString("sha256").lowercase()
                val size = p.getInt("size"); val version = p.getInt("version")
                val minApp = p.optInt("minApp", 0)
                if (!ID.matches(id) || type !in TYPES) continue
                if (!FILE.matches(file) || !HEX.matches(sha) || size <= 0 || size > maxSize(type)) continue
                // ids.add runs only after the earlier checks pass, so an invalid entry does not
                // claim its id; of two valid duplicates, the first wins.
                if (version < 1 || !ids.add(id)) continue
                // A mismatch in either direction skips the entry: audio with a .json file, or a
                // .mp3 file for any other type.
                if ((type == "audio") != file.endsWith(".mp3")) continue
                if (minApp > appVersion) continue  // حزمة تتطلّب إصداراً أحدث تُتخطّى
                // التسمية تُقصّ إلى 60 حرفاً
                val label = p.optString("label", "").trim().take(60)
                // Any value outside adhan, notify and night falls back to notify.
                val use = p.optString("use", "notify").let { if (it in setOf("adhan", "notify", "night")) it else "notify" }
                val fajr = p.optBoolean("fajr", false)
                packs += PackRef(id, type, version, minApp, file, sha, size, label, use, fajr)
            }
            // seq is required, and its absence gives null through the catch; issued defaults to 0.
            RemoteIndex(o.getLong("seq"), o.optLong("issued", 0), packs)
        } catch (_: Throwable) {
            null
        }
    }
}
