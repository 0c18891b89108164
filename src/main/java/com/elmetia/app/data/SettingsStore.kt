/*
 * Persists the app's preferences in one private SharedPreferences file named "settings". Each
 * property reads its key with a fallback default and writes back through apply(). The card look is
 * gathered into a CardStylePrefs by cardStyle() and saved by saveCardStyle(), while the name
 * fields, prayer location, adhan, iqama, silencing, reminders, voice, profile and reader-resume
 * values are separate properties. Some defaults come from remote config via RemoteApply or
 * RemoteContent, so what a getter returns can change without any write here. Nothing is cached:
 * every getter reads prefs again, and effectiveGender in the companion picks between two
 * independent gender keys.
 */
package com.elmetia.app.data

import android.content.Context
import android.content.SharedPreferences
import com.elmetia.app.card.NameColors
import com.elmetia.app.prayer.AdhanVoices
import com.elmetia.app.remote.RemoteApply
import com.elmetia.app.remote.RemoteAudios
import com.elmetia.app.remote.RemoteContent
import org.json.JSONArray

/** إعدادات خفيفة: ثيم البطاقة وموقع الصلاة (SharedPreferences). */
class SettingsStore(context: Context) {
    /**
     * Application context, used only by adhanVoice for the RemoteAudios lookup, so a store built
     * from an Activity does not keep that Activity alive.
     */
    private val app = context.applicationContext
    /**
     * Every key below shares this one namespace, including the per-prayer keys built by string
     * concatenation such as "adhan_voice_" plus the prayer name, so a new key must not collide
     * with those prefixes.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // ====== تصميم البطاقة ======
    fun cardStyle(): CardStylePrefs = CardStylePrefs(
        themeKey = prefs.getString("card_theme", "night") ?: "night",
        font = FontChoice.values().firstOrNull { it.key == prefs.getString("card_font", "amiri") } ?: FontChoice.AMIRI,
        textScale = prefs.getFloat("card_text_scale", 1f),
        sizeKey = prefs.getString("card_size", "story") ?: "story",
        showBrand = prefs.getBoolean("card_brand", true),
        shareName = shareName,
        nameColorKey = nameColorKey,
        ornamentKey = prefs.getString("card_ornament", "").orEmpty(),
        stickers = prefs.getString("card_stickers", "").orEmpty(),
        hideWatermark = prefs.getBoolean("card_hide_wm", false),
        bgKey = prefs.getString("card_bg", "").orEmpty(),
        nameScale = prefs.getFloat("card_name_scale", 1f),
        nameShift = prefs.getFloat("card_name_shift", 0f),
        dedication = prefs.getString("card_dedication", "").orEmpty())

    /**
     * The setter stores the result of NameColors.clean(v), not v itself, so reading shareName back
     * can differ from what was assigned; cardStyle() reads it through this getter.
     */
    var shareName: String
        get() = prefs.getString("share_name", "").orEmpty()
        set(v) { prefs.edit().putString("share_name", NameColors.clean(v)).apply() }

    /**
     * Same key that cardStyle() reads for nameScale; the default is 1f and nothing clamps the
     * stored value.
     */
    var nameScale: Float
        get() = prefs.getFloat("card_name_scale", 1f)
        set(v) { prefs.edit().putFloat("card_name_scale", v).apply() }
    /**
     * Shares the "card_name_shift" key with cardStyle(); the default is 0f, with no range check on
     * write.
     */
    var nameShift: Float
        get() = prefs.getFloat("card_name_shift", 0f)
        set(v) { prefs.edit().putFloat("card_name_shift", v).apply() }

    /** مفتاح لون الاسم المُخصَّص، أو فارغ = اللون الافتراضي. */
    var nameColorKey: String
        get() = prefs.getString("share_name_color", "").orEmpty()
        set(v) { prefs.edit().putString("share_name_color", v).apply() }

    /**
     * Writes the card keys in one editor and a single apply(), so they land together. shareName,
     * nameColorKey, nameScale and nameShift are not written here. Changing those fields in a
     * CardStylePrefs and saving it leaves the stored name values untouched; they persist only
     * through their own setters.
     */
    fun saveCardStyle(s: CardStylePrefs) = prefs.edit()
        .putString("card_theme", s.themeKey).putString("card_font", s.font.key)
        .putFloat("card_text_scale", s.textScale).putString("card_size", s.sizeKey)
        .putBoolean("card_brand", s.showBrand).putString("card_ornament", s.ornamentKey)
        .putString("card_stickers", s.stickers).putBoolean("card_hide_wm", s.hideWatermark)
        .putString("card_bg", s.bgKey).putString("card_dedication", s.dedication)
        .apply()

    // ====== موقع الصلاة ======
    var prayerCountry: Int
        get() = prefs.getInt("pr_country", 0)
        set(v) { prefs.edit().putInt("pr_country", v).apply() }
    /**
     * Like prayerCountry, this returns 0 when the key was never written, so a stored 0 and an
     * unset value look the same to callers.
     */
    var prayerCity: Int
        get() = prefs.getInt("pr_city", 0)
        set(v) { prefs.edit().putInt("pr_city", v).apply() }

    /** مفتاح طريقة حساب يدوية؛ فارغ = بلا تخصيص. */
    var prayerMethodOverride: String
        get() = prefs.getString("pr_method", "").orEmpty()
        set(v) { prefs.edit().putString("pr_method", v).apply() }

    /** عصر حنفي. الافتراضي غير مُفعَّل. */
    var prayerHanafi: Boolean
        get() = prefs.getBoolean("pr_hanafi", false)
        set(v) { prefs.edit().putBoolean("pr_hanafi", v).apply() }

    // ====== منبّه الأذان ======
    /** هل حُفظت للتنبيه قيمة يوماً؟ */
    val hasAdhanChoice: Boolean get() = prefs.contains("adhan_enabled")
    /**
     * Guard flag for migrateAdhanDefaultOnce; once it is true, the migration body never runs again
     * for this preferences file.
     */
    var adhanDefaultMigrated: Boolean
        get() = prefs.getBoolean("adhan_default_migrated", false)
        set(v) { prefs.edit().putBoolean("adhan_default_migrated", v).apply() }
    /** مرة واحدة: فعّل الأذان والتشغيل فوق الصامت — فقط للمفاتيح التي لم تُحفظ لها قيمة بعد. */
    fun migrateAdhanDefaultOnce() {
        // The early return keeps the migration to a single pass, so later user changes are never
        // overwritten by it.
        if (adhanDefaultMigrated) return
        // The check uses contains() rather than the getter because the getter returns false for a
        // missing key, which looks the same as a user's explicit off. Only an absent key is
        // switched to true, so a saved choice of false survives.
        if (!prefs.contains("adhan_enabled")) adhanEnabled = true
        // Same rule for playing over silent: true is set only when the key was never stored.
        if (!prefs.contains("play_over_silent")) playOverSilent = true
        // The flag is written after both defaults are applied, so the checks above run before the
        // migration is marked done.
        adhanDefaultMigrated = true
    }
    /** منبّه الأذان مفعّل؟ */
    var adhanEnabled: Boolean
        get() = prefs.getBoolean("adhan_enabled", false)
        set(v) { prefs.edit().putBoolean("adhan_enabled", v).apply() }
    /** الصلوات التي يُؤذَّن لها (الافتراضي: الخمس كلها) */
    var adhanPrayers: Set<String>
        get() = prefs.getStringSet("adhan_prayers",
            setOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء")) ?: emptySet()
        set(v) { prefs.edit().putStringSet("adhan_prayers", v).apply() }
    /** تحديد الموقع تلقائياً (الافتراضي مُفعَّل). */
    var prayerAuto: Boolean
        get() = prefs.getBoolean("pr_auto", true)
        set(v) { prefs.edit().putBoolean("pr_auto", v).apply() }
    /** هل حُفظ موقع تلقائي؟ */
    var prayerAutoHas: Boolean
        get() = prefs.getBoolean("pr_auto_has", false)
        set(v) { prefs.edit().putBoolean("pr_auto_has", v).apply() }
    /**
     * SharedPreferences has no double type, so the coordinate is stored as its raw 64-bit pattern
     * in a Long, which keeps full precision where putFloat would round it. A missing key gives
     * bits 0L, which decode to 0.0, so prayerAutoHas is what tells a real saved value apart from
     * that default.
     */
    var prayerAutoLat: Double
        get() = Double.fromBits(prefs.getLong("pr_auto_lat", 0L))
        set(v) { prefs.edit().putLong("pr_auto_lat", v.toRawBits()).apply() }
    /**
     * Same raw-bits encoding as prayerAutoLat, also decoding to 0.0 when unset.
     */
    var prayerAutoLng: Double
        get() = Double.fromBits(prefs.getLong("pr_auto_lng", 0L))
        set(v) { prefs.edit().putLong("pr_auto_lng", v.toRawBits()).apply() }
    /** وضع بديل: إحداثيات مخصّصة يُحسَب بها على الهاتف */
    var prayerManual: Boolean
        get() = prefs.getBoolean("pr_manual", false)
        set(v) { prefs.edit().putBoolean("pr_manual", v).apply() }
    /**
     * The default is 30.04 converted to bits, so an unset key decodes back to exactly 30.04.
     */
    var prayerManualLat: Double
        get() = Double.fromBits(prefs.getLong("pr_manual_lat", 30.04.toRawBits()))
        set(v) { prefs.edit().putLong("pr_manual_lat", v.toRawBits()).apply() }
    /**
     * The default is 31.24 converted to bits, read back unchanged when nothing is stored.
     */
    var prayerManualLng: Double
        get() = Double.fromBits(prefs.getLong("pr_manual_lng", 31.24.toRawBits()))
        set(v) { prefs.edit().putLong("pr_manual_lng", v.toRawBits()).apply() }
    /**
     * The fallback label is returned both when the key is missing and if getString yields null.
     */
    var prayerManualLabel: String
        get() = prefs.getString("pr_manual_label", "إحداثيات يدوية") ?: "إحداثيات يدوية"
        set(v) { prefs.edit().putString("pr_manual_label", v).apply() }
    /**
     * An IANA time-zone ID string. The default applies whenever the key is absent, and the setter
     * does not check that the ID is valid.
     */
    var prayerManualTz: String
        get() = prefs.getString("pr_manual_tz", "Africa/Cairo") ?: "Africa/Cairo"
        set(v) { prefs.edit().putString("pr_manual_tz", v).apply() }
    /**
     * صوت الأذان لكل صلاة: "" = الأذان العادي، أو معرّف صوت.
     * صوت الفجر المُعلَن من الإعداد البعيد يُطبَّق على الفجر فقط ما لم يختر المستخدم شيئاً،
     * وبشرط أن يعرف التطبيق المعرّف (محلياً أو من أصوات السيرفر).
     */
    fun adhanVoice(prayer: String): String {
        // The null default lets a missing key be told apart from a stored "", which is an explicit
        // choice of the regular adhan.
        val stored = prefs.getString("adhan_voice_$prayer", null)
        // Any stored value, including "", wins, so a user's choice always overrides the remote
        // Fajr voice.
        if (stored != null) return stored
        // Only the dawn prayer gets the remote fallback; every other prayer without a stored value
        // gets "".
        if (prayer == "الفجر") {
            // Both the config and its fajrVoice may be null; orEmpty turns either case into "",
            // which skips the check below.
            val rc = RemoteContent.config?.fajrVoice.orEmpty()
            // The remote ID is used only if AdhanVoices knows it or RemoteAudios finds it for this
            // app. For example, a remote ID that neither lookup recognises falls through and
            // returns "".
            if (rc.isNotEmpty() && (AdhanVoices.byId(rc) != null || RemoteAudios.byId(app, rc) != null)) return rc
        }
        // "" stands for the regular adhan, both here and when stored by setAdhanVoice.
        return ""
    }
    /**
     * Storing any ID, including "", creates the key, so hasAdhanVoiceChoice turns true and
     * adhanVoice stops applying the remote Fajr voice for that prayer.
     */
    fun setAdhanVoice(prayer: String, id: String) = prefs.edit().putString("adhan_voice_$prayer", id).apply()
    /** هل اختار المستخدم صوتاً لهذه الصلاة؟ */
    fun hasAdhanVoiceChoice(prayer: String) = prefs.contains("adhan_voice_$prayer")
    /** تنبيه الإقامة لهذه الصلوات (الافتراضي: الخمس). */
    var iqamaPrayers: Set<String>
        get() = prefs.getStringSet("iqama_prayers",
            setOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء")) ?: emptySet()
        set(v) { prefs.edit().putStringSet("iqama_prayers", v).apply() }
    /** نمط الأذان لكل صلاة (الافتراضي 0). */
    fun adhanLook(prayer: String) = prefs.getInt("adhan_look_$prayer", 0)
    /**
     * Stores the look index as given with no range check; adhanLook falls back to 0 only when the
     * key for that prayer is missing.
     */
    fun setAdhanLook(prayer: String, v: Int) = prefs.edit().putInt("adhan_look_$prayer", v).apply()

    /** اهتزاز عند أذان هذه الصلوات (الافتراضي: لا شيء). */
    var adhanVibrate: Set<String>
        get() = prefs.getStringSet("adhan_vibrate", emptySet()) ?: emptySet()
        set(v) { prefs.edit().putStringSet("adhan_vibrate", v).apply() }

    /** تنبيه مسبق قبل: الخمس + الجمعة (الافتراضي). */
    var adhanPrepare: Set<String>
        get() = prefs.getStringSet("adhan_prepare",
            setOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء", "الجمعة")) ?: emptySet()
        set(v) { prefs.edit().putStringSet("adhan_prepare", v).apply() }

    /** سلوك الجمعة (الافتراضي 0). */
    var adhanJumuaMode: Int
        get() = prefs.getInt("adhan_jumua_mode", 0)
        set(v) { prefs.edit().putInt("adhan_jumua_mode", v).apply() }

    // ====== خط التطبيق ======
    var appFontKey: String
        get() = prefs.getString("app_font", "almarai") ?: "almarai"
        set(v) { prefs.edit().putString("app_font", v).apply() }

    // ====== التذكيرات الإيمانية ======
    var remindersEnabled: Boolean
        get() = prefs.getBoolean("rem_enabled", RemoteApply.defaultRemindersOn() ?: false)
        set(v) { prefs.edit().putBoolean("rem_enabled", v).apply() }

    /** كل كم دقيقة بين تذكير وآخر. */
    var reminderIntervalMinutes: Int
        get() = prefs.getInt("rem_interval", 120)
        set(v) { prefs.edit().putInt("rem_interval", v).apply() }

    /** عشوائي أم بترتيب؟ */
    var reminderRandom: Boolean
        get() = prefs.getBoolean("rem_random", true)
        set(v) { prefs.edit().putBoolean("rem_random", v).apply() }

    /** الفئات المُختارة (IDs) — الافتراضي: الكل مفعّل. */
    fun enabledCategories(allIds: List<String>): Set<String> =
        prefs.getStringSet("rem_cats", allIds.toSet()) ?: allIds.toSet()
    /**
     * Once a set is saved, enabledCategories returns it instead of allIds. An empty set stays
     * empty rather than reverting to all, and IDs added to allIds later are not enabled
     * automatically.
     */
    fun setEnabledCategories(ids: Set<String>) = prefs.edit().putStringSet("rem_cats", ids).apply()

    /** معرّفات العناصر المُختارة من كل الفئات. */
    var selectedItemIds: Set<String>
        get() = prefs.getStringSet("rem_item_ids", emptySet()) ?: emptySet()
        set(v) { prefs.edit().putStringSet("rem_item_ids", v).apply() }

    // ====== ثيم التطبيق ======
    /** ثيم واجهة التطبيق؛ الافتراضي من الإعداد البعيد وإلا 6. */
    var appTheme: Int
        get() = prefs.getInt("app_theme", RemoteApply.defaultAppTheme() ?: 6)
        set(v) { prefs.edit().putInt("app_theme", v).apply() }

    // ====== جنس المستخدم ======
    /** "male" أو "female" أو فارغ. */
    var gender: String
        get() = prefs.getString("gender", "") ?: ""
        set(v) { prefs.edit().putString("gender", v).apply() }
    /**
     * Reads the gender key twice; any value other than exactly "male" or "female", including "" or
     * a different case, counts as no choice.
     */
    val hasGenderChoice get() = gender == "male" || gender == "female"

    /** جنس الحساب — مفتاح مستقل عن [gender]. */
    var accountGender: String
        get() = prefs.getString("gender_account", "") ?: ""
        set(v) { prefs.edit().putString("gender_account", v).apply() }
    /** عمر المستخدم بالسنوات (اختياري). */
    var ageYears: Int
        get() = prefs.getInt("age_years", 0)   // 0 = مجهول
        set(v) { prefs.edit().putInt("age_years", v).apply() }

    /** صوت راوٍ ذكر (الافتراضي غير مُفعَّل). */
    var voiceMaleNarrator: Boolean
        get() = prefs.getBoolean("voice_male_narrator", false)
        set(v) { prefs.edit().putBoolean("voice_male_narrator", v).apply() }

    /** ترحيب صوتي — قابل للإيقاف. الافتراضي مُفعَّل. */
    var welcomeVoice: Boolean
        get() = prefs.getBoolean("welcome_voice", true)
        set(v) { prefs.edit().putBoolean("welcome_voice", v).apply() }

    // ===== الملف العام للمستخدم =====
    /** نبذة عن المستخدم (تُقصّ إلى 300 حرف). */
    var bio: String
        get() = prefs.getString("profile_bio", "") ?: ""
        set(v) { prefs.edit().putString("profile_bio", v.take(300)).apply() }

    /** رابط فيسبوك (اختياري). */
    var facebookUrl: String
        get() = prefs.getString("facebook_url", "") ?: ""
        set(v) { prefs.edit().putString("facebook_url", v.trim()).apply() }

    /** الجنسية التي يختارها المستخدم (اختياري). */
    var nationality: String
        get() = prefs.getString("nationality", "") ?: ""
        set(v) { prefs.edit().putString("nationality", v.trim().take(40)).apply() }

    /** إخفاء زر المساعد العائم (الأفاتار). */
    var avatarFabHidden: Boolean
        get() = prefs.getBoolean("avatar_fab_hidden", false)
        set(v) { prefs.edit().putBoolean("avatar_fab_hidden", v).apply() }

    /** سألنا المستخدم مرة على الأقل عن الثيم. */
    var themeAsked: Boolean
        get() = prefs.getBoolean("theme_asked", false)
        set(v) { prefs.edit().putBoolean("theme_asked", v).apply() }
    /** سُئل المستخدم عن الثيم أو حُفظ له وضع ليلي. */
    val hasThemeChoice: Boolean get() = themeAsked || prefs.contains("night_mode")

    /** الوضع الليلي (الافتراضي 1). */
    var nightMode: Int
        get() = prefs.getInt("night_mode", 1)
        set(v) { prefs.edit().putInt("night_mode", v).apply() }

    // ===== استئناف القراءة (آخر مقطع) =====
    var lastReadCat: String
        get() = prefs.getString("last_read_cat", "") ?: ""
        set(v) { prefs.edit().putString("last_read_cat", v).apply() }
    /**
     * Written separately from lastReadCat with its own apply(), so callers must set both to keep
     * the resume point consistent; it defaults to 0.
     */
    var lastReadIdx: Int
        get() = prefs.getInt("last_read_idx", 0)
        set(v) { prefs.edit().putInt("last_read_idx", v).apply() }
    /** آخر فئة فُتحت في القائمة + الموضع. */
    var lastListCat: String
        get() = prefs.getString("last_list_cat", "") ?: ""
        set(v) { prefs.edit().putString("last_list_cat", v).apply() }
    /**
     * Pairs with lastListCat and lastListOffset, each written on its own; all three default to 0
     * or "" when never set.
     */
    var lastListPos: Int
        get() = prefs.getInt("last_list_pos", 0)
        set(v) { prefs.edit().putInt("last_list_pos", v).apply() }
    /** إزاحة أعلى الصفحة داخل القائمة (تُحفظ مع lastListPos). */
    var lastListOffset: Int
        get() = prefs.getInt("last_list_offset", 0)
        set(v) { prefs.edit().putInt("last_list_offset", v).apply() }
    /** التقدّم التلقائي في القارئ (الافتراضي مُفعَّل). */
    var readerAutoAdvance: Boolean
        get() = prefs.getBoolean("reader_auto", true)
        set(v) { prefs.edit().putBoolean("reader_auto", v).apply() }

    // ===== إسكات الهاتف مؤقتاً وقت الصلاة =====
    /** مُفعَّل؟ (الافتراضي: غير مُفعَّل) */
    var prayerSilentEnabled: Boolean
        get() = prefs.getBoolean("prayer_silent_enabled", false)
        set(v) { prefs.edit().putBoolean("prayer_silent_enabled", v).apply() }

    /** نمط الإسكات (الافتراضي 0). */
    var prayerSilentMode: Int
        get() = prefs.getInt("prayer_silent_mode", 0)
        set(v) { prefs.edit().putInt("prayer_silent_mode", v).apply() }

    /** وضع الرنين قبل الإسكات (لاستعادته). */
    var silentPrevRinger: Int
        get() = prefs.getInt("silent_prev_ringer", -1)
        set(v) { prefs.edit().putInt("silent_prev_ringer", v).apply() }
    /** ما ضبطناه نحن (-1 = لا شيء). */
    var silentWeSet: Int
        get() = prefs.getInt("silent_we_set", -1)
        set(v) { prefs.edit().putInt("silent_we_set", v).apply() }
    /** متى تنتهي مدة الإسكات الحالي (ms). 0 = غير مُسكَت. */
    var silentUntil: Long
        get() = prefs.getLong("silent_until", 0L)
        set(v) { prefs.edit().putLong("silent_until", v).apply() }
    /** متى فُعّل الإسكات الحالي (ms). 0 = لا شيء. */
    var silentStart: Long
        get() = prefs.getLong("silent_start", 0L)
        set(v) { prefs.edit().putLong("silent_start", v).apply() }
    /** اسم الصلاة التي أُسكتت (فارغ = لا يوجد). */
    var silentPrayer: String
        get() = prefs.getString("silent_prayer", "") ?: ""
        set(v) { prefs.edit().putString("silent_prayer", v).apply() }
    /** ملاحظة الاسترجاع + وقته. */
    var silentRestoreNote: String
        get() = prefs.getString("silent_restore_note", "") ?: ""
        set(v) { prefs.edit().putString("silent_restore_note", v).apply() }
    /**
     * Pairs with silentRestoreNote; 0 is returned when the key was never written.
     */
    var silentRestoreAt: Long
        get() = prefs.getLong("silent_restore_at", 0L)
        set(v) { prefs.edit().putLong("silent_restore_at", v).apply() }

    /** اهتزاز التنبيه (الافتراضي 1). */
    var vibrationMode: Int
        get() = prefs.getInt("vibration_mode", 1)
        set(v) { prefs.edit().putInt("vibration_mode", v).apply() }

    /** الإعلانات مفعّلة؟ (الافتراضي مُفعَّل) */
    var announcementsEnabled: Boolean
        get() = prefs.getBoolean("announcements_enabled", true)
        set(v) { prefs.edit().putBoolean("announcements_enabled", v).apply() }

    /** القارئ يتقدّم عند لمس أي مكان. */
    var readerTapAnywhere: Boolean
        get() = prefs.getBoolean("reader_tap_anywhere", true)
        set(v) { prefs.edit().putBoolean("reader_tap_anywhere", v).apply() }

    // ====== ساعات الهدوء ======
    /** بداية الهدوء بالساعة (الافتراضي 0) */
    var quietStartHour: Int
        get() = prefs.getInt("rem_quiet_start", 0)
        set(v) { prefs.edit().putInt("rem_quiet_start", v).apply() }
    /** نهاية الهدوء بالساعة (الافتراضي 7) */
    var quietEndHour: Int
        get() = prefs.getInt("rem_quiet_end", 7)
        set(v) { prefs.edit().putInt("rem_quiet_end", v).apply() }

    /** آخر معرّفات تذكير عُرضت. */
    var lastItemIds: List<String>
        get() = prefs.getString("rem_last_ids", null)?.let { v ->
            JSONArray(v).let { a -> (0 until a.length()).map { a.getString(it) } }
        } ?: emptyList()
        set(v) { prefs.edit().putString("rem_last_ids", JSONArray(v).toString()).apply() }

    // ===== مزامنة التذكيرات =====
    /** الافتراضي مُفعَّل. */
    var autoTimeMatched: Boolean
        get() = prefs.getBoolean("rem_time_matched", true)
        set(v) { prefs.edit().putBoolean("rem_time_matched", v).apply() }

    // ===== الأذكار الصوتية =====
    var voiceEnabled: Boolean
        get() = prefs.getBoolean("voice_enabled", false)
        set(v) { prefs.edit().putBoolean("voice_enabled", v).apply() }
    /** أنواع الأذكار الصوتية (الافتراضي الكل). */
    var voiceKinds: Set<String>
        get() = prefs.getStringSet("voice_kinds", ALL_VOICE_KINDS) ?: ALL_VOICE_KINDS
        set(v) { prefs.edit().putStringSet("voice_kinds", v).apply() }
    /** مقاطع طويلة. */
    var voiceLongClips: Boolean
        get() = prefs.getBoolean("voice_long", false)
        set(v) { prefs.edit().putBoolean("voice_long", v).apply() }
    /** التشغيل حتى والهاتف صامت. */
    var playOverSilent: Boolean
        get() = prefs.getBoolean("play_over_silent", false)
        set(v) { prefs.edit().putBoolean("play_over_silent", v).apply() }
    /** دقائق بين المقاطع. */
    var voiceIntervalMinutes: Int
        get() = prefs.getInt("voice_interval", 180)
        set(v) { prefs.edit().putInt("voice_interval", v).apply() }
    /**
     * Defaults to true when nothing is stored, unlike voiceEnabled above it, which defaults to
     * false.
     */
    var tatarNightly: Boolean
        get() = prefs.getBoolean("tatar_nightly", true)
        set(v) { prefs.edit().putBoolean("tatar_nightly", v).apply() }

    // ===== تنبيهات تتبع الصلوات =====
    /** بعد الأذان. */
    var alertAfterAdhan: Boolean
        get() = prefs.getBoolean("alert_after_adhan", true)
        set(v) { prefs.edit().putBoolean("alert_after_adhan", v).apply() }
    /** بعد شروق الشمس. */
    var alertAfterSunrise: Boolean
        get() = prefs.getBoolean("alert_after_sunrise", true)
        set(v) { prefs.edit().putBoolean("alert_after_sunrise", v).apply() }
    /** تذكير بأذكار النوم. */
    var alertSleep: Boolean
        get() = prefs.getBoolean("alert_sleep", true)
        set(v) { prefs.edit().putBoolean("alert_sleep", v).apply() }
    /**
     * Defaults to 1350 when unset; the setter stores any Int without a range check.
     */
    var alertSleepMinutes: Int
        get() = prefs.getInt("alert_sleep_minutes", 1350)
        set(v) { prefs.edit().putInt("alert_sleep_minutes", v).apply() }
    /** آخر مفاتيح ذكرٍ قُرئت. */
    var lastVoiceKeys: List<String>
        get() = prefs.getString("voice_last_keys", null)?.let { v ->
            JSONArray(v).let { a -> (0 until a.length()).map { a.getString(it) } }
        } ?: emptyList()
        set(v) { prefs.edit().putString("voice_last_keys", JSONArray(v).toString()).apply() }

    /** ترحيل التذكيرات مرة واحدة. */
    var reminderMigrated101: Boolean
        get() = prefs.getBoolean("rem_migrated_101", false)
        set(v) { prefs.edit().putBoolean("rem_migrated_101", v).apply() }

    // ===== مستوى الصوت لكل مفتاح =====
    fun volume(key: String): Float =
        prefs.getFloat("vol_" + key, if (key == "radio") 1.0f else 0.9f).coerceIn(0.05f, 1f)
    /**
     * The value is clamped to 0.05 to 1 on write, and volume() clamps again on read, so the getter
     * always returns a value in that range. For example, setVolume("x", 0f) stores 0.05. When
     * unset, volume("radio") gives 1.0 and any other key gives 0.9.
     */
    fun setVolume(key: String, v: Float) { prefs.edit().putFloat("vol_" + key, v.coerceIn(0.05f, 1f)).apply() }

    /** كتم الأصوات عند تشغيل وسائط أخرى — مُفعَّل افتراضياً. */
    var muteWhenMediaPlaying: Boolean
        get() = prefs.getBoolean("mute_when_media", true)
        set(v) { prefs.edit().putBoolean("mute_when_media", v).apply() }

    /** نوع التثبيت (الافتراضي 0). */
    var installKind: Int
        get() = prefs.getInt("install_kind_101", 0)
        set(v) { prefs.edit().putInt("install_kind_101", v).apply() }
    /** هل أُنجز مسار الأذونات؟ */
    var permissionFlowDone: Boolean
        get() = prefs.getBoolean("perm_flow_done_101", false)
        set(v) { prefs.edit().putBoolean("perm_flow_done_101", v).apply() }

    /** تذكير الفجر (الافتراضي مُفعَّل). */
    var fajrRemindEnabled: Boolean
        get() = prefs.getBoolean("fajr_remind_enabled", true)
        set(v) { prefs.edit().putBoolean("fajr_remind_enabled", v).apply() }
    /** صوت الفجر: "kuwait" الافتراضي. */
    var fajrSound: String
        get() = prefs.getString("fajr_sound", "kuwait") ?: "kuwait"
        set(v) { prefs.edit().putString("fajr_sound", v).apply() }
    /** آخر إصدار شاهده المستخدم. */
    var lastSeenVersion: Long
        get() = prefs.getLong("last_seen_version", 0L)
        set(v) { prefs.edit().putLong("last_seen_version", v).apply() }

    // ===== الإقامة =====
    /** مفتاح رئيسي للإقامة. الافتراضي مُفعَّل. */
    var iqamaMaster: Boolean
        get() = prefs.getBoolean("iqama_master", true)
        set(v) { prefs.edit().putBoolean("iqama_master", v).apply() }
    /** صوت الإقامة (الافتراضي iqama_2). */
    var iqamaSound: String
        get() = prefs.getString("iqama_sound", "iqama_2") ?: "iqama_2"
        set(v) { prefs.edit().putString("iqama_sound", v).apply() }
    /** دقائق الإقامة بعد كل صلاة (الافتراضي 20، المغرب 10؛ بين 0 و90). */
    fun iqamaMinutes(prayer: String): Int =
        prefs.getInt("iqama_min_$prayer", if (prayer == "المغرب") 10 else 20).coerceIn(0, 90)
    /**
     * The minutes are clamped to 0 to 90 before saving, and iqamaMinutes clamps again on read. For
     * example, 120 is stored as 90. The default is 10 for Maghrib and 20 for every other name.
     */
    fun setIqamaMinutes(prayer: String, minutes: Int) =
        prefs.edit().putInt("iqama_min_$prayer", minutes.coerceIn(0, 90)).apply()

    /** دقائق الإسكات لكل صلاة: 30، والمغرب 20 (بين 5 و120). */
    fun silentMinutes(prayer: String): Int =
        prefs.getInt("silent_min_$prayer", if (prayer == "المغرب") 20 else 30).coerceIn(5, 120)
    /**
     * The range here is 5 to 120 on both write and read, so 2 is stored as 5 and 500 as 120. The
     * defaults are 20 for Maghrib and 30 otherwise.
     */
    fun setSilentMinutes(prayer: String, minutes: Int) =
        prefs.edit().putInt("silent_min_$prayer", minutes.coerceIn(5, 120)).apply()

    // ===== قيام الليل + يوم الجمعة =====
    /** تذكير قيام الليل (الافتراضي مُفعَّل). */
    var qiyamEnabled: Boolean
        get() = prefs.getBoolean("qiyam_enabled", true)
        set(v) { prefs.edit().putBoolean("qiyam_enabled", v).apply() }
    /** تذكير يوم الجمعة (الافتراضي غير مُفعَّل). */
    var fridayEnabled: Boolean
        get() = prefs.getBoolean("friday_enabled", false)
        set(v) { prefs.edit().putBoolean("friday_enabled", v).apply() }

    /** آخر إصدار شوهدت له شاشة "الجديد". */
    var whatsNewSeen: Int
        get() = prefs.getInt("whats_new_seen", 0)
        set(v) { prefs.edit().putInt("whats_new_seen", v).apply() }

    /**
     * Holds a constant and a helper that need no instance; effectiveGender builds its own store
     * from the context.
     */
    companion object {
        /**
         * Used as the voiceKinds default, so when the key is absent all four kinds count as
         * enabled.
         */
        val ALL_VOICE_KINDS = setOf("istighfar", "hamd", "salawat", "dhikr")

        /**
         * الجنس الفعلي المعتمد: إن كانت بوابة المالك مفتوحة يُقدَّم [gender] ثم جنس الحساب،
         * وإلا يُقدَّم جنس الحساب ثم [gender].
         */
        fun effectiveGender(context: Context): String = try {
            // A new store is built on every call. Any Throwable from construction,
            // OwnerGate.isOpen or the reads makes the result "". ifBlank treats whitespace-only
            // values as empty, so the second key is used. For example, with the gate open, gender
            // "" and accountGender "female", the result is "female". With the gate closed and
            // accountGender "male", it is "male" whatever gender holds.
            SettingsStore(context).let { s ->
                if (OwnerGate.isOpen(context)) s.gender.ifBlank { s.accountGender } else s.accountGender.ifBlank { s.gender }
            }
        } catch (e: Throwable) { "" }
    }
}
