/*
 * Keeps a bundled catalog of adhan clips and decides which clip plays for each prayer. Voices come
 * from three sources: the catalog, possibly overridden by RemoteApply; remote clips from
 * RemoteAudios marked as adhan; and user clips from UserAudios. Catalog and remote voices are
 * scoped by whether the prayer is الفجر, while user clips fit any prayer. Choices are read from
 * and written to SettingsStore, and when none is stored, defaultIdFor supplies one. chosen
 * resolves an id by trying catalog, then remote, then user clips, and channelId turns the result
 * into a per-clip notification channel id.
 */
package com.elmetia.app.prayer

import android.content.Context
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remote.RemoteApply
import com.elmetia.app.remote.RemoteAudios

/**
 * Adhan voice catalog and per-prayer voice resolution: bundled clips,
 * remote (manifest) adhan clips and user-added clips.
 */
object AdhanVoices {
    /** Sentinel id meaning "play the system sound instead of a recorded clip".
     *  Stored as the chosen id; never resolves to a resource. */
    const val SYSTEM_SOUND = "__system"

    /** Preferred Fajr default id; used only when a remote adhan clip with this
     *  id exists and its file is present (see [defaultIdFor]). */
    const val TOBAR_FAJR_ID = "owner_mx6hb5mr"

    /** Bundled catalog. fajrOnly = clips meant for الفجر only. */
    val ALL = listOf(
        AdhanVoice("haram_1", "الحرم المكي ١"),
        AdhanVoice("haram_4", "الحرم المكي ٢"),
        AdhanVoice("cairo_refaat", "القاهرة — الشيخ محمد رفعت"),
        AdhanVoice("cairo_abdelbasit", "القاهرة — الشيخ عبد الباسط عبد الصمد"),
        AdhanVoice("cairo_husary", "القاهرة — الشيخ محمود خليل الحصري"),
        AdhanVoice("cairo_banna", "القاهرة — الشيخ محمد علي البنا"),
        AdhanVoice("isha_abdelbasit", "الشيخ عبد الباسط عبد الصمد"),
        AdhanVoice("extra_1", "أذان ١"),
        AdhanVoice("extra_2", "عبد المجيد السريحي — مؤذن الحرم النبوي"),
        AdhanVoice("wadee_ymani", "الشيخ وديع اليمني"),
        AdhanVoice("haram_6", "أذان الفجر — الحرم المكي", true),
        AdhanVoice("fajr_makkah", "أذان الفجر — مكة المكرمة", true),
        AdhanVoice("fajr_egypt", "أذان الفجر — مصر", true),
        AdhanVoice("fajr_naeinaa", "أذان الفجر — الشيخ أحمد نعينع", true),
        AdhanVoice("fajr_kuwait", "أذان الفجر ١", true),
    )

    /** Catalog voices scoped to the prayer (Fajr-only clips for الفجر, the rest otherwise). */
    fun forPrayer(prayer: String): List<AdhanVoice> =
        ALL.filter { (prayer == "الفجر") == it.fajrOnly }

    /** Effective list for a prayer: catalog (after remote overrides) + remote
     *  adhan voices scoped to the prayer + user voices. */
    fun forPrayer(context: Context, prayer: String): List<AdhanVoice> =
        RemoteApply.applyAdhanVoices(forPrayer(prayer)) +
            RemoteAudios.adhanVoices(context)
                .filter { (prayer == "الفجر") == it.fajr }
                .map { a ->
                    AdhanVoice(
                        id = a.id,
                        label = a.label,
                        fajrOnly = a.fajr,
                        remote = true,
                    )
                } +
            UserAudios.voices(context)

    /** Whether the stored voice for this prayer is the system sound
     *  rather than a recorded clip. */
    fun isSystemSound(context: Context, prayer: String): Boolean =
        SettingsStore(context).adhanVoice(prayer) == SYSTEM_SOUND

    /** Applies [id] to every prayer. A catalog voice is only applied to the
     *  prayers matching its scope (Fajr-only voices to الفجر, others to the rest);
     *  any other id is applied to all prayers. */
    fun applyToAll(s: SettingsStore, id: String, from: String) {
        // byId searches only ALL, so remote and user ids give null here and are written to every
        // prayer. For example, "haram_6" (fajrOnly) is written only to الفجر, and "cairo_refaat"
        // is written to the other five names.
        val fajr = byId(id) // catalog item: use its scope; other ids: no scope restriction
        // الجمعة is a separate key next to the five daily prayers, so it gets its own stored
        // choice.
        listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء", "الجمعة").forEach { name ->
            if (fajr == null || (name == "الفجر") == fajr.fajrOnly) s.setAdhanVoice(name, id)
        }
    }

    /** Catalog lookup by id only. Remote/user voices are resolved via
     *  [remoteById] / [UserAudios]. */
    fun byId(id: String): AdhanVoice? = ALL.find { it.id == id }

    /** A remote voice by id, if it's advertised as an adhan (`use = adhan`);
     *  null when unknown or not an adhan asset. */
    fun remoteById(context: Context, id: String): AdhanVoice? =
        RemoteAudios.byId(context, id)?.takeIf { it.use == "adhan" }?.let {
            // The manifest's fajr flag becomes fajrOnly, and remote = true marks the voice as not
            // bundled.
            AdhanVoice(
                id = it.id,
                label = it.label,
                fajrOnly = it.fajr,
                remote = true,
            )
        }

    /**
     * Each fixed fallback matches its prayer's scope: fajr_egypt is a Fajr-only catalog entry,
     * while cairo_refaat and extra_2 are not. Any other name, including الجمعة or an unknown
     * string, gets extra_2.
     */
    fun defaultFor(prayer: String) = when (prayer) {
        "الفجر" -> "fajr_egypt"
        "المغرب" -> "cairo_refaat"
        else -> "extra_2"
    }

    /** Default voice id for a prayer. For الفجر this is [TOBAR_FAJR_ID] when a
     *  remote adhan clip with that id exists and its file is present; otherwise
     *  [defaultFor]. */
    fun defaultIdFor(context: Context, prayer: String): String {
        // Only الفجر has a remote preferred default; every other prayer goes straight to
        // defaultFor.
        if (prayer == "الفجر") {
            // Any Throwable from the remote lookup or the file check falls through to the bundled
            // default, so this method always returns an id.
            try {
                val tobar = RemoteAudios.byId(context, TOBAR_FAJR_ID)
                // The manifest entry must both be marked as an adhan and have its file on disk. An
                // advertised clip whose file is absent does not count.
                if (tobar != null && tobar.use == "adhan" && tobar.file.isFile) return TOBAR_FAJR_ID
            } catch (_: Throwable) {
                // Defensive: any failure -> fall back.
            }
        }
        // Reached when the prayer is not الفجر, when the remote clip is missing or not usable, or
        // when the lookup threw.
        return defaultFor(prayer)
    }

    /** Effective voice for a prayer (stored choice, else [defaultIdFor]), scoped
     *  to that prayer. null on scope mismatch, when a catalog clip's raw resource
     *  is missing, or when the id is unknown. */
    fun chosen(context: Context, prayer: String): AdhanVoice? {
        val s = SettingsStore(context)
        // Any stored choice takes priority over the default, even one that later resolves to null.
        val id = if (s.hasAdhanVoiceChoice(prayer)) s.adhanVoice(prayer)
                 else defaultIdFor(context, prayer)
        // Catalog (bundled resource) first.
        byId(id)?.let { v ->
            if ((prayer == "الفجر") != v.fajrOnly) return null // wrong scope
            // Once an id matches the catalog, the method returns here in every case. Remote and
            // user sources are never tried for a catalog id.
            return v.takeIf {
                // getIdentifier returns 0 when this package has no raw resource with that name, so
                // a catalog entry without its bundled file gives null.
                context.resources.getIdentifier(it.raw, "raw", context.packageName) != 0
            }
        }
        // Remote (manifest, use=adhan), scoped to the prayer.
        remoteById(context, id)?.let { v ->
            return v.takeIf { (prayer == "الفجر") == it.fajrOnly }
        }
        // User clip (usable for any prayer).
        UserAudios.byId(context, id)?.let {
            // User clips skip the scope check and are flagged user = true. Only the id and label
            // are taken from the UserAudios entry.
            return AdhanVoice(
                id = id,
                label = it.label,
                user = true,
            )
        }
        // The id matched no catalog, remote or user clip, so there is no playable voice for this
        // prayer.
        return null
    }

    /** Notification channel id for a resolved voice: one channel per clip id. */
    fun channelId(v: AdhanVoice): String = "adhan_voice_v2_${v.id}"
}
