/*
 * Turns remote JSON strings into validated app models: colour themes, gradient backdrops,
 * wallpaper indexes, share ornaments, a mini-config, radio stations and banners. Each public
 * parser wraps its work in runCatching, so any JSON exception or early return@runCatching null
 * turns the whole payload into null rather than a partial list. Shared helpers do the fine-grained
 * checks. hex parses #RRGGBB to an opaque colour int, label trims and bounds display text, and KEY
 * plus per-kind prefixes constrain identifiers. lum and contrast compute WCAG contrast ratios used
 * to refuse unreadable colour combinations. radioMeta is the exception, falling back to an empty
 * RadioMeta instead of null, while notices defers entirely to Announcements.parse.
 */
package com.elmetia.app.remote

import android.graphics.Color
import androidx.core.graphics.PathParser
import com.elmetia.app.announce.Announcement
import com.elmetia.app.announce.Announcements
import com.elmetia.app.card.CardTheme
import java.net.URI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Validators for remote JSON payloads. Anything that fails is rejected (null):
 * malformed, oversized, or non-conforming input never yields a partial result.
 */
object RemoteValidators {

    /**
     * Upper bound shared by colours, backgrounds and ornaments; an array with zero entries or more
     * than 30 is refused outright.
     */
    const val MAX_ENTRIES = 30

    /** WCAG relative luminance contrast ratio. */
    fun contrast(a: Int, b: Int): Double {
        val la = lum(a)
        val lb = lum(b)
        // Divides the lighter relative luminance by the darker, each offset by 0.05, so the result
        // runs from 1.0 for identical colours to 21.0 for white on black; argument order does not
        // matter because max and min pick the sides.
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    /**
     * Exactly a hash and six hex digits; the #RGB and #AARRGGBB forms do not match.
     */
    private val HEXC = Regex("^#[0-9A-Fa-f]{6}$")
    /**
     * Lowercase letters, digits and underscore, 2 to 24 characters; the rc_, rg_ and ro_ prefixes
     * count toward that length.
     */
    private val KEY = Regex("^[a-z0-9_]{2,24}$")

    /**
     * The six digits give 0xRRGGBB, and OR-ing in the alpha byte makes the colour fully opaque;
     * for example #1A2B3C becomes 0xFF1A2B3C, which is a negative Int, as opaque Android colour
     * ints are.
     */
    fun hex(s: String): Int? = if (HEXC.matches(s)) s.substring(1).toInt(16) or 0xFF000000.toInt() else null

    /** Labels: short, trimmed, no markup characters. */
    private fun label(s: String): String? {
        val t = s.trim()
        // Length is checked after trimming, so padding cannot meet the 2-character minimum; any
        // '<' rejects the label, while other characters pass.
        if (t.length !in 2..40 || '<' in t) return null
        return t
    }

    fun colours(json: String): List<CardTheme>? = runCatching {
        // The thrown exception is caught by the surrounding runCatching, so a payload failing
        // RemoteSeasons.valid yields null just like malformed JSON.
        if (!RemoteSeasons.valid(json)) throw IllegalArgumentException("season")
        val arr = JSONObject(json).getJSONArray("colours")
        if (arr.length() == 0 || arr.length() > MAX_ENTRIES) return@runCatching null
        val out = mutableListOf<CardTheme>()
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val key = o.getString("key")
            // A bad label or colour returns null for the whole list instead of skipping this
            // entry.
            val lab = label(o.getString("label")) ?: return@runCatching null
            val b1 = hex(o.getString("bg1")) ?: return@runCatching null
            val b2 = hex(o.getString("bg2")) ?: return@runCatching null
            val txt = hex(o.getString("text")) ?: return@runCatching null
            val acc = hex(o.getString("accent")) ?: return@runCatching null
            // seen.add runs only after the prefix and pattern checks pass, and it returns false
            // for a repeated key, so a duplicate rejects the payload. Text needs 4.5:1 against
            // both gradient stops and the accent needs 3:1, so a theme must stay readable across
            // the whole gradient.
            val ok = key.startsWith("rc_") && KEY.matches(key) && seen.add(key) &&
                contrast(txt, b1) >= 4.5 && contrast(txt, b2) >= 4.5 &&
                contrast(acc, b1) >= 3.0 && contrast(acc, b2) >= 3.0
            if (!ok) return@runCatching null
            // The trailing 18 is the same for every remote theme rather than read from the
            // payload.
            out.add(CardTheme(key, lab, b1, b2, txt, acc, 18))
        }
        out
    }.getOrNull()

    /** A remote gradient backdrop. */
    class RemoteBg(val key: String, val label: String, val top: Int, val bottom: Int, val brightest: Int)

    /**
     * Follows the same all-or-nothing shape as colours, with rg_ keys and two stops, but without
     * the RemoteSeasons check.
     */
    fun backgrounds(json: String): List<RemoteBg>? = runCatching {
        val arr = JSONObject(json).getJSONArray("backgrounds")
        if (arr.length() == 0 || arr.length() > MAX_ENTRIES) return@runCatching null
        val out = mutableListOf<RemoteBg>()
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val key = o.getString("key")
            val lab = label(o.getString("label")) ?: return@runCatching null
            val top = hex(o.getString("top")) ?: return@runCatching null
            val bottom = hex(o.getString("bottom")) ?: return@runCatching null
            if (!key.startsWith("rg_") || !KEY.matches(key) || !seen.add(key)) return@runCatching null
            // readable-on-use gate: white text over the darkened brighter stop must
            // meet ≥4.5 — a pale backdrop is refused, not just painted over.
            val veiled: (Int) -> Int = { c ->
                val k = 1 - 0.54901963f
                Color.rgb((Color.red(c) * k).toInt(), (Color.green(c) * k).toInt(), (Color.blue(c) * k).toInt())
            }
            // Picks the stop with the higher luminance, the harder case for white text; on a tie
            // bottom wins. veiled multiplies each channel of that stop by k and truncates it
            // before the contrast against white is measured.
            val bright = if (lum(top) > lum(bottom)) top else bottom
            if (contrast(Color.WHITE, veiled(bright)) < 4.5) return@runCatching null
            out.add(RemoteBg(key, lab, top, bottom, bright))
        }
        out
    }.getOrNull()

    /**
     * Computes sRGB relative luminance: each 0..255 channel is normalised, linearised (linear
     * below 0.03928, a 2.4 power curve above), then weighted mostly toward green. White gives 1.0
     * and black 0.0.
     */
    private fun lum(c: Int): Double {
        fun ch(v: Int): Double {
            val x = v / 255.0
            return if (x <= 0.03928) x / 12.92 else ((x + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * ch(Color.red(c)) + 0.7152 * ch(Color.green(c)) +
            0.0722 * ch(Color.blue(c))
    }

    /** Wallpaper watermark settings: position, size% and opacity%. */
    data class WatermarkCfg(
        val on: Boolean = true,
        val position: String = "be",
        val sizePct: Int = 12,
        val opacityPct: Int = 25,
    ) {
        /**
         * Replaces an unknown position with the default be, forces sizePct into 5..25 and
         * opacityPct into 5..60, and passes on through unchanged; for example size 40 becomes 25
         * and opacity 0 becomes 5.
         */
        fun clamped() = WatermarkCfg(
            on,
            if (position in setOf("tl", "tr", "bl", "br", "bc", "bs", "be")) position else "be",
            sizePct.coerceIn(5, 25),
            opacityPct.coerceIn(5, 60),
        )
    }

    /** A wallpaper gallery category; [icon] is a short glyph. */
    data class RemoteWallpaperCat(
        val id: String,
        val title: String,
        val open: Boolean,
        val icon: String = "",
        val wm: WatermarkCfg? = null,
    )

    /**
     * wallpapers only builds this when every item names a category id present in cats, whether
     * that category is open or not.
     */
    data class WallpaperIndex(
        val cats: List<RemoteWallpaperCat>,
        val items: List<RemoteWallpaper>,
        /** Global watermark default; a category's own `wm` replaces it. */
        val watermark: WatermarkCfg = WatermarkCfg(),
    ) {
        /**
         * Filters on the open flag, which wallpapers sets to true when the payload omits it.
         */
        fun openCats() = cats.filter { it.open }
        /** Effective settings for a category: its own `wm` if set, else the global one, clamped. */
        fun wmFor(catId: String): WatermarkCfg =
            (cats.firstOrNull { it.id == catId }?.wm ?: watermark).clamped()
    }

    /**
     * img is a relative path under wallimg/, as enforced by WALL_IMG, not a full URL.
     */
    data class RemoteWallpaper(val id: String, val cat: String, val img: String)

    /**
     * A single path segment of 1 to 64 letters, digits, underscores or hyphens, plus one of three
     * image extensions; extra dots or slashes in the name cannot match.
     */
    private val WALL_IMG = Regex("^wallimg/[A-Za-z0-9_-]{1,64}\\.(jpg|webp|png)$")
    private val WALL_ID = Regex("^[a-z0-9_]{2,40}$")

    /**
     * Returns null when the object is missing or has none of the four recognised keys, so a
     * category with an empty wm object inherits the global setting. Missing fields take the
     * WatermarkCfg defaults, and values are left unclamped until wmFor calls clamped.
     */
    private fun wmCfg(obj: JSONObject?): WatermarkCfg? {
        if (obj == null) return null
        if (!obj.has("on") && !obj.has("position") && !obj.has("size") &&
            !obj.has("opacity")
        ) return null
        return WatermarkCfg(
            on = obj.optBoolean("on", true),
            position = obj.optString("position", "be").trim(),
            sizePct = obj.optInt("size", 12),
            opacityPct = obj.optInt("opacity", 25),
        )
    }

    /** Categories + items; an item referencing an unknown category rejects the whole index. */
    fun wallpapers(json: String): WallpaperIndex? = runCatching {
        val root = JSONObject(json)
        val catsArr = root.getJSONArray("categories")
        // Requires between 1 and 12 categories.
        if (catsArr.length() == 0 || catsArr.length() > 12) return@runCatching null
        val cats = (0 until catsArr.length()).map { i ->
            val o = catsArr.getJSONObject(i)
            val id = o.optString("id", "").trim()
            val title = o.optString("title", "").trim()
            val icon = o.optString("icon", "").trim()
            // Category ids use an inline pattern of 2 to 30 characters; icon may be empty but must
            // be at most 8 characters after trimming and free of '<'.
            if (id.length !in 2..30 || !Regex("^[a-z0-9_]+$").matches(id) ||
                title.length !in 2..60 || '<' in title || icon.length > 8 || '<' in icon
            ) return@runCatching null
            RemoteWallpaperCat(
                id, title, o.optBoolean("open", true), icon,
                wmCfg(o.optJSONObject("wm")),
            )
        }
        // Holds every category id, open or closed, so the membership check below also accepts
        // items in closed categories.
        val openIds = cats.map { it.id }.toSet()
        val itemsArr = root.getJSONArray("items")
        // Items may be empty, unlike categories, but not more than 1000.
        if (itemsArr.length() > 1000) return@runCatching null
        val seen = HashSet<String>()
        val items = (0 until itemsArr.length()).map { i ->
            val o = itemsArr.getJSONObject(i)
            val id = o.optString("id", "").trim()
            val cat = o.optString("cat", "").trim()
            val img = o.optString("img", "").trim()
            // Ids must be unique across all items regardless of category, and one bad item returns
            // null for the entire index.
            if (!WALL_ID.matches(id) || !seen.add(id) || cat !in openIds ||
                !WALL_IMG.matches(img)
            ) return@runCatching null
            RemoteWallpaper(id, cat, img)
        }
        // A missing or key-less top-level watermark object falls back to the WatermarkCfg
        // defaults.
        WallpaperIndex(cats, items, (wmCfg(root.optJSONObject("watermark")) ?: WatermarkCfg()))
    }.getOrNull()

    // ── Share ornaments: vector shapes composed onto share backgrounds ──
    // Vector elements are MINIMAL PATH DATA; command letters limited to the set
    // PathParser understands; per-element + per-ornament op caps; colours must be
    // a fixed semantic key or #RRGGBB.
    const val MAX_ORN_OPS = 24
    /**
     * Per-op cap on path string length, checked before the regex and parser so an oversized string
     * is refused cheaply.
     */
    const val MAX_PATH_CHARS = 2000

    /**
     * Validates the `ornaments` payload and returns the validated JSONArray, or null.
     */
    fun ornaments(json: String): JSONArray? = runCatching {
        // Returns the same JSONArray that was parsed, so any extra fields the checks ignore remain
        // in it.
        val arr = JSONObject(json).getJSONArray("ornaments")
        if (arr.length() == 0 || arr.length() > MAX_ENTRIES) return@runCatching null
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val key = o.getString("key")
            // Only the ro_ prefix and KEY pattern are checked; the label is validated but its
            // trimmed value is discarded.
            if (!key.startsWith("ro_") || !KEY.matches(key)) return@runCatching null
            label(o.getString("label")) ?: return@runCatching null
            val ops = o.getJSONArray("ops")
            if (ops.length() == 0 || ops.length() > MAX_ORN_OPS) return@runCatching null
            for (j in 0 until ops.length()) {
                val op = ops.getJSONObject(j)
                // The character filter allows SVG path command letters, digits, exponent markers,
                // signs, decimal points, commas and whitespace; passing it is not enough, as the
                // string must also parse below.
                val d = op.getString("d")
                // Strict path data: only command letters + numbers, and it must parse.
                if (d.length > MAX_PATH_CHARS || !d.matches(Regex("^[MmLlHhVvCcSsQqTtAaZz0-9eE.,\\s+\\-]+$"))) {
                    return@runCatching null
                }
                try {
                    // The created Path is discarded; the call only proves that the string parses,
                    // and any Throwable from the parser rejects the whole payload.
                    PathParser.createPathFromPathData(d)
                } catch (_: Throwable) {
                    return@runCatching null
                }
                // Matrix must have exactly six entries.
                val m = op.getJSONArray("m")
                // Only the number of matrix entries is checked; the values themselves are not
                // examined.
                if (m.length() != 6) return@runCatching null
                // colour refs: semantic key, #RRGGBB, or absent/empty
                for (field in listOf("f", "s")) {
                    val ref = op.optString(field, "")
                    // f and s may be absent or empty, one of three semantic keys, or a #RRGGBB
                    // colour validated by hex.
                    if (ref.isNotEmpty() && ref !in setOf("accent", "text", "bg") && hex(ref) == null) return@runCatching null
                }
            }
        }
        arr
    }.getOrNull()

    // ── https links from the config ──
    private fun url(s: String?) =
        s?.trim()?.takeIf { it.startsWith("https://") && it.length <= 200 && '<' !in it && ' ' !in it }

    // ── Mini-config: small app-rendered strings ──
    class RemoteConfig(
        val shareLink: String?,
        val brandLine: String?,
        val followFacebook: String?,
        val followYoutube: String?,
        val followDownload: String?,
        val support: List<RemoteSupport>?,
        val hijriDisclaimer: String?,
        val fajrVoice: String?,
        // Reorder-only lists of keys. null = built-in order.
        val paletteOrder: List<String>? = null,
        val adhkarOrder: List<String>? = null,
        val adhanVoices: List<AdhanVoiceCfg>? = null,
        val notif: NotifTexts? = null,
        val defaults: Defaults? = null,
        // "any" | "friends" | null.
        val transferTo: String? = null,
    )

    /** Remote notification titles. */
    class NotifTexts(
        val dhikrTitle: String?,
        val fridayTitle: String?,
        val hourTitle: String?,
        val prayerTitle: String?,
    )

    /** An adhan-voice entry: key plus optional label and fajr flag. */
    class AdhanVoiceCfg(val key: String, val label: String?, val fajr: Boolean?)

    /** Remote first-run defaults; `theme` is accepted only in the range 0..40. */
    class Defaults(
        val theme: Int?,
        val adhanVoice: String?,
        val remindersOn: Boolean?,
        val mushafLook: Boolean?,
        val pageSound: Boolean?,
    )

    /** A support entry: label, display text and text to copy. */
    class RemoteSupport(val label: String, val display: String, val copy: String)

    /**
     * Unlike the list parsers, most fields degrade one by one: an invalid optional string just
     * becomes null while the rest of the config survives. Only the list fields support,
     * paletteOrder, adhkarOrder and adhanVoices reject the whole config, when too long or when any
     * entry is bad. A non-array value under one of those keys throws, which also yields null.
     */
    fun config(json: String): RemoteConfig? = runCatching {
        val o = JSONObject(json)
        val brand = o.optString("brandLine", "").trim()
            .takeIf { it.length in 2..60 && '<' !in it }
        val hijri = o.optString("hijriDisclaimer", "").trim()
            .takeIf { it.length in 5..200 && '<' !in it }
        val fajr = o.optString("fajrVoice", "").trim()
            .takeIf { it.matches(Regex("^[a-z0-9_]{2,40}$")) }
        val support = if (o.has("support")) {
            val a = o.getJSONArray("support")
            // More than five support entries rejects everything; label, display and copy must each
            // be at least two characters and free of '<'.
            if (a.length() > 5) return@runCatching null
            (0 until a.length()).map { i ->
                val s = a.getJSONObject(i)
                val l = s.optString("label", "").trim()
                val d = s.optString("display", "").trim()
                val c = s.optString("copy", "").trim()
                if (l.length !in 2..60 || d.length !in 2..80 || c.length !in 2..80 ||
                    '<' in l || '<' in d || '<' in c
                ) return@runCatching null
                RemoteSupport(l, d, c)
            }
        } else null
        // Reorder lists: plain keys; a malformed entry rejects the whole config.
        val paletteOrder = if (o.has("paletteOrder")) {
            val a = o.getJSONArray("paletteOrder")
            if (a.length() > 60) return@runCatching null
            (0 until a.length()).map { i ->
                val k = a.getString(i).trim()
                if (!KEY.matches(k)) return@runCatching null
                k
            }
        } else null
        val adhkarOrder = if (o.has("adhkarOrder")) {
            val a = o.getJSONArray("adhkarOrder")
            // adhkar keys use their own inline pattern allowing up to 30 characters, longer than
            // KEY.
            if (a.length() > 40) return@runCatching null
            (0 until a.length()).map { i ->
                val k = a.getString(i).trim()
                if (!Regex("^[a-z0-9_]{2,30}$").matches(k)) return@runCatching null
                k
            }
        } else null
        // Adhan voices: key plus optional label and fajr flag.
        val adhanVoices = if (o.has("adhanVoices")) {
            val a = o.getJSONArray("adhanVoices")
            if (a.length() > 40) return@runCatching null
            (0 until a.length()).map { i ->
                val s = a.getJSONObject(i)
                val k = s.optString("key", "").trim()
                // A bad key rejects the whole config but a bad label only becomes null; fajr is
                // read with getBoolean, so a value that cannot be read as a boolean throws and
                // fails the config.
                if (!k.matches(Regex("^[a-z0-9_]{2,40}$"))) return@runCatching null
                AdhanVoiceCfg(
                    k,
                    s.optString("label", "").trim().takeIf { it.length in 2..40 && '<' !in it },
                    if (s.has("fajr")) s.getBoolean("fajr") else null,
                )
            }
        } else null
        val notif = o.optJSONObject("notif")?.let { n ->
            fun t(k: String) = n.optString(k, "").trim()
                .takeIf { it.length in 2..80 && '<' !in it }
            val x = NotifTexts(t("dhikrTitle"), t("fridayTitle"), t("hourTitle"), t("prayerTitle"))
            // An object with no usable title becomes null, so a non-null NotifTexts always carries
            // at least one title.
            if (x.dhikrTitle == null && x.fridayTitle == null && x.hourTitle == null && x.prayerTitle == null) null else x
        }
        /**
         * theme is kept only in 0..40, and an out-of-range or non-numeric value becomes null
         * through the -1 fallback instead of failing the config. Each boolean is null when its key
         * is absent, so unset stays distinct from false, and if all five fields are null the whole
         * Defaults is null.
         */
        val defaults = o.optJSONObject("defaults")?.let { d ->
            val theme = if (d.has("theme")) d.optInt("theme", -1)
                .takeIf { it in 0 until 41 } else null
            val azVoice = d.optString("adhanVoice", "").trim()
                .takeIf { it.matches(Regex("^[a-z0-9_]{2,40}$")) }
            val rem = if (d.has("remindersOn")) d.optBoolean("remindersOn", false) else null
            val mush = if (d.has("mushafLook")) d.optBoolean("mushafLook", false) else null
            val snd = if (d.has("pageSound")) d.optBoolean("pageSound", true) else null
            if (theme == null && azVoice == null && rem == null && mush == null && snd == null) null
            else Defaults(theme, azVoice, rem, mush, snd)
        }
        /**
         * Trimmed and lowercased, so " Friends " is accepted as friends; any other value becomes
         * null.
         */
        val transfer = o.optString("transferTo", "").trim().lowercase()
            .takeIf { it == "any" || it == "friends" }
        RemoteConfig(
            url(o.optString("shareLink", "").takeIf { it.isNotEmpty() }),
            brand,
            url(o.optString("followFacebook", "").takeIf { it.isNotEmpty() }),
            url(o.optString("followYoutube", "").takeIf { it.isNotEmpty() }),
            url(o.optString("followDownload", "").takeIf { it.isNotEmpty() }),
            support,
            hijri,
            fajr,
            paletteOrder,
            adhkarOrder,
            adhanVoices,
            notif,
            defaults,
            transfer,
        )
    }.getOrNull()

    // ── Quran radio: host allowlist + https + labels + size ──
    class RemoteStation(val key: String, val label: String, val url: String)

    /** Playlist metadata: hidden station keys, whether to replace built-ins, optional order. */
    class RadioMeta(
        /** station keys to hide. */
        val hide: Set<String>,
        val replaceBuiltins: Boolean,
        /** order from field `order`; null = not set. */
        val order: List<String>?,
    )

    /**
     * Never returns null: missing arrays give an empty hide set and a null order, and any
     * exception yields a RadioMeta that hides nothing and keeps built-ins. Both arrays are cut to
     * their first 40 entries, and their strings are only trimmed, not pattern-checked.
     */
    fun radioMeta(json: String): RadioMeta = runCatching {
        val o = JSONObject(json)
        val hide = mutableSetOf<String>()
        o.optJSONArray("hide")?.let { a ->
            for (i in 0 until minOf(a.length(), 40)) hide.add(a.getString(i).trim())
        }
        // order from field `order`, capped at 40 entries
        val order = o.optJSONArray("order")?.let { a ->
            (0 until minOf(a.length(), 40)).map { a.getString(it).trim() }
        }
        RadioMeta(hide, o.optBoolean("replace", false), order)
    }.getOrElse { RadioMeta(emptySet(), false, null) }

    /**
     * Matched by exact equality against URI.host, so a subdomain is accepted only if it is listed
     * itself.
     */
    val RADIO_HOSTS = setOf(
        "backup.qurango.net", "live.kwikmotion.com",
        "service.webvideocore.net", "stream.radiojar.com",
        "qurango.net",
    )

    fun radio(json: String): List<RemoteStation>? = runCatching {
        val arr = JSONObject(json).getJSONArray("stations")
        // Requires between 1 and 20 stations.
        if (arr.length() == 0 || arr.length() > 20) return@runCatching null
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val url = o.getString("url")
            val lab = label(o.getString("label")) ?: return@runCatching null
            val key = o.getString("key")
            // exact-host allowlist
            val host = runCatching { URI(url).host }.getOrNull()
            // A URL that URI cannot parse gives a null host, which is not in RADIO_HOSTS and so
            // rejects the list; the https prefix, the 300-character cap and KEY are enforced as
            // well.
            if (!url.startsWith("https://") || url.length > 300 ||
                host !in RADIO_HOSTS || !KEY.matches(key)
            ) return@runCatching null
            RemoteStation(key, lab, url)
        }
    }.getOrNull()

    // ── Banners ──
    // Validation lives in the Announcements engine.
    fun notices(json: String, nowMs: Long, versionCode: Int): List<Announcement> =
        Announcements.parse(json, nowMs, versionCode)
}
