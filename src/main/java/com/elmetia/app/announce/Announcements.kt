/*
 * Turns a board JSON document into a capped list of validated [Announcement] values and keeps the
 * last good list in SharedPreferences for offline display. parse validates, clamps and normalizes
 * each raw message and drops any that fail a rule. inApp and notifies then split the result by
 * kind and expiry. toCache and fromCache round-trip the list as a JSON array. saveCache and
 * cachedInApp store and read that array next to an integer stamp, and a stored list is only read
 * back when its stamp matches.
 */
package com.elmetia.app.announce

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsing, filtering and caching for the announcement board.
 *
 * Messages are read from a JSON document, validated and normalized here, so
 * the rest of the app sees a stable [Announcement].
 */
object Announcements {

    /** Hard caps: never store or surface more than this. */
    const val MAX_MESSAGES = 5
    const val MAX_BYTES = 64 * 1024

    /** Kinds the app understands; unknown kinds are normalized to "notice" when parsed. */
    val KINDS = setOf("notice", "pinned", "banner", "update")

    /** Whether this message kind posts a notification. */
    fun notifies(a: Announcement): Boolean = a.kind == "notice" || a.kind == "update"

    /** Messages with an in-app presentation: everything except notices, treating
     *  an expiry of 0 as "never expires". */
    fun inApp(all: List<Announcement>, nowMs: Long): List<Announcement> =
        all.filter { it.kind != "notice" && (it.expiresAtMs == 0L || it.expiresAtMs > nowMs) }

    // ---- message cache (shows the last good board offline) ----
    // Compact serialization with org.json only. The cache is stamped with a
    // schema revision and anything stamped differently is ignored.
    private const val CACHE_KEY = "inapp_cache"
    /**
     * Names an Int entry that sits beside the cached array; saveCache writes the same literal that
     * cachedInApp checks, so the two must change together.
     */
    private const val CACHE_VER = "inapp_cache_vc"

    /**
     * Null link, image and sound are written as empty strings, which fromCache turns back into
     * null. For example, link = null is stored as "link":"" and read back as null.
     */
    fun toCache(list: List<Announcement>): String {
        val arr = JSONArray()
        for (m in list) arr.put(
            JSONObject()
                .put("id", m.id).put("title", m.title).put("body", m.body)
                .put("link", m.link ?: "").put("expires", m.expiresAtMs)
                .put("kind", m.kind).put("buttonText", m.buttonText)
                .put("image", m.image ?: "").put("at", m.atMs)
                .put("sound", m.sound ?: "").put("window", m.window)
                .put("stop", m.stop).put("renotify", m.renotify)
        )
        return arr.toString()
    }

    /** Malformed cache → empty list. */
    fun fromCache(json: String?): List<Announcement> = runCatching {
        // A null string parses as an empty array. A missing id, title or body throws inside
        // runCatching, so one bad entry empties the whole cached list, not just that message.
        val arr = JSONArray(json ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Optional fields fall back to org.json defaults: 0 for the longs, false for the
            // booleans, "notice" for kind and "any" for window.
            Announcement(
                id = o.getString("id"),
                title = o.getString("title"),
                body = o.getString("body"),
                link = o.optString("link").ifEmpty { null },
                expiresAtMs = o.optLong("expires"),
                kind = o.optString("kind", "notice"),
                buttonText = o.optString("buttonText"),
                image = o.optString("image").ifEmpty { null },
                atMs = o.optLong("at"),
                sound = o.optString("sound").ifEmpty { null },
                window = o.optString("window", "any"),
                stop = o.optBoolean("stop"),
                renotify = o.optBoolean("renotify"),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * apply() writes asynchronously, and the array and its stamp go in the same edit.
     */
    fun saveCache(context: Context, list: List<Announcement>) {
        context.getSharedPreferences("announcements", Context.MODE_PRIVATE)
            .edit()
            .putString(CACHE_KEY, toCache(list))
            .putInt(CACHE_VER, 157)
            .apply()
    }

    /** The last-known-good board from the cache, filtered to in-app messages. */
    fun cachedInApp(context: Context, nowMs: Long = System.currentTimeMillis()): List<Announcement> {
        val p = context.getSharedPreferences("announcements", Context.MODE_PRIVATE)
        // An absent stamp reads as -1, so a store that saveCache never wrote yields an empty list,
        // as does any other stamp.
        if (p.getInt(CACHE_VER, -1) != 157) return emptyList()
        return inApp(fromCache(p.getString(CACHE_KEY, null)), nowMs)
    }

    /**
     * Parses the board JSON and gates messages by app version.
     * [versionCode] 0 skips the version gate.
     *
     * Never throws: empty on bad JSON. Messages missing id/title/body are
     * skipped; links must be https. Already-expired and out-of-range-version
     * messages are dropped.
     */
    fun parse(json: String, nowMs: Long, versionCode: Int = 0): List<Announcement> = runCatching {
        // A root that is not an object, or one without a "messages" array, throws and yields an
        // empty list. Only the first 20 entries are examined, and the take(MAX_MESSAGES) at the
        // end keeps at most 5 of those that pass.
        val arr = JSONObject(json).getJSONArray("messages")
        (0 until minOf(arr.length(), 20)).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                val id = o.optString("id", "").trim().take(64)
                val title = o.optString("title", "").trim().take(120)
                val body = o.optString("body", "").trim().take(500)
                // The checks run after trimming, so an all-whitespace id, title or body counts as
                // empty and the message is skipped.
                if (id.isEmpty() || title.isEmpty() || body.isEmpty()) return@mapNotNull null
                // Only https links, no spaces, bounded length.
                val link = (o.optString("link", "").ifEmpty { o.optString("url", "") })
                    .trim().takeIf { it.startsWith("https://") && it.length <= 500 && ' ' !in it }
                // "expires" may be given in seconds; small values are scaled to millis.
                var expires = o.optLong("expires", 0L)
                // Positive values below 100,000,000,000 are read as seconds: 2,000,000,000 becomes
                // 2,000,000,000,000 ms. Larger values pass through unchanged as milliseconds.
                if (expires in 1L until 100_000_000_000L) expires *= 1000
                // Zero means no expiry. An expiry equal to nowMs is kept, and only a strictly
                // earlier one drops the message.
                if (expires != 0L && expires < nowMs) return@mapNotNull null
                // Version range: codes outside [min,max] never surface (0 = open end).
                val minVersion = o.optInt("minVersion", 0)
                val maxVersion = o.optInt("maxVersion", 0)
                // For example, with versionCode 42, minVersion 50 drops the message, while
                // minVersion 0 and maxVersion 0 let every version through.
                if (versionCode > 0 &&
                    ((minVersion > 0 && versionCode < minVersion) ||
                        (maxVersion > 0 && versionCode > maxVersion))
                ) return@mapNotNull null
                // The match is exact and case-sensitive, so "Pinned" or a missing kind becomes
                // "notice".
                val kind = o.optString("kind", "notice").trim().let { if (it in KINDS) it else "notice" }
                // A pinned/banner with no expiry would display forever — an
                // expiry is mandatory for those kinds.
                if ((kind == "pinned" || kind == "banner") && expires == 0L) return@mapNotNull null
                // An update must have somewhere to go.
                if (kind == "update" && link == null) return@mapNotNull null
                // Only accept image keys of the expected shape.
                val image = o.optString("image", "").trim()
                    .takeIf { it.matches(Regex("^msgimg/[A-Za-z0-9_-]{1,64}\\.jpg$")) }
                // "at" follows the same seconds-vs-millis scaling as expiry; a
                // far-future value is narrowed to now + 400 days.
                var at = o.optLong("at", 0L)
                // Zero and negative values skip the scaling. The cap is nowMs plus 34,560,000,000
                // ms (400 × 86,400,000).
                if (at in 1L until 100_000_000_000L) at *= 1000
                at = at.coerceAtMost(nowMs + 400L * 24L * 60 * 60 * 1000)
                // sound: a conservative whitelist shape only, never a file path
                val sound = o.optString("sound", "").trim()
                    .takeIf { it.matches(Regex("^[a-z0-9_]{2,40}$")) }
                // delivery-window hint
                val window = o.optString("window", "any").trim()
                    .let { if (it == "morning" || it == "evening") it else "any" }
                // optBoolean gives false when the key is missing or cannot be read as a boolean.
                val stop = o.optBoolean("stop")
                val renotify = o.optBoolean("renotify")
                // buttonText is trimmed and then cut to 30 characters, and it may be empty.
                Announcement(id, title, body, link, expires, kind,
                    o.optString("buttonText", "").trim().take(30), image, at, sound, window,
                    stop, renotify)
            }
        }.take(MAX_MESSAGES)
    }.getOrDefault(emptyList())

    /** Messages whose ids are not in [seen]. */
    fun unseen(all: List<Announcement>, seen: Set<String>): List<Announcement> =
        all.filterNot { it.id in seen }
}
