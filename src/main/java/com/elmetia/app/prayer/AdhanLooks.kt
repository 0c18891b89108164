/*
 * Maps each Arabic prayer name to a card look, an announcement line, a heads-up line and raw
 * resource names for the adhan and the pre-prayer nudge. forPrayer reads the stored look index for
 * a prayer and clamps it into the list. The four text lookups share the same six keys and must
 * match exactly. Any other spelling falls through to a generic Arabic line, or to an empty
 * resource name.
 */
package com.elmetia.app.prayer

import android.content.Context

import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore

/**
 * Holds no mutable state; every call to forPrayer builds a fresh SettingsStore from the given
 * context.
 */
object AdhanLooks {
    // The available Adhan card looks, picked per prayer in settings.
    val LOOKS = listOf(
        // 0 · Navy — gold text
        AdhanLook(0xFF0F2447.toInt(), 0xFF1B3A6B.toInt(), 0xFFD4AF37.toInt(), R.font.almarai),
        // 1 · Deep green — cream text
        AdhanLook(0xFF0B3D2E.toInt(), 0xFF14614B.toInt(), 0xFFF5EFE0.toInt(), R.font.scheherazade),
        // 2 · Cream — deep green text
        AdhanLook(0xFFF7F1E3.toInt(), 0xFFEBDCB9.toInt(), 0xFF0B3D2E.toInt(), R.font.cairo),
        // 3 · Brown — light sand text
        AdhanLook(0xFF3E2F1C.toInt(), 0xFF5C452A.toInt(), 0xFFF0DFC0.toInt(), R.font.harmattan),
    )

    /** The look chosen for [prayer] in settings, clamped to the range of [LOOKS]. */
    fun forPrayer(context: Context, prayer: String): AdhanLook {
        // The stored value is read as-is and may lie outside the list, so it is clamped on the
        // next line before indexing.
        val idx = SettingsStore(context).adhanLook(prayer)
        // Clamping keeps the index valid with four looks: a stored 7 becomes 3 and a stored -2
        // becomes 0. Adding an entry to LOOKS widens the range automatically.
        return LOOKS[idx.coerceIn(0, LOOKS.size - 1)]
    }

    /**
     * The Arabic line announcing that [prayer] is due now, or a generic line
     * for an unknown prayer name.
     */
    fun lineFor(prayer: String): String = when (prayer) {
        "الفجر" -> "حَانَ الْآنَ مَوْعِدُ صَلَاةِ الْفَجْرِ"
        "الظهر" -> "حَانَ الْآنَ مَوْعِدُ صَلَاةِ الظُّهْرِ"
        "العصر" -> "حَانَ الْآنَ مَوْعِدُ صَلَاةِ الْعَصْرِ"
        "المغرب" -> "حَانَ الْآنَ مَوْعِدُ صَلَاةِ الْمَغْرِبِ"
        "العشاء" -> "حَانَ الْآنَ مَوْعِدُ صَلَاةِ الْعِشَاءِ"
        "الجمعة" -> "حَانَ الْآنَ مَوْعِدُ صَلَاةِ الْجُمُعَةِ"
        else -> "حَانَ الْآنَ مَوْعِدُ الصَّلَاةِ"
    }

    /**
     * The Arabic heads-up line ten minutes before [prayer], or a generic line
     * for an unknown prayer name.
     */
    fun prepareLineFor(prayer: String): String = when (prayer) {
        "الفجر" -> "اِقْتَرَبَ مَوْعِدُ صَلَاةِ الْفَجْرِ بَعْدَ عَشْرِ دَقَائِقَ"
        "الظهر" -> "اِقْتَرَبَ مَوْعِدُ صَلَاةِ الظُّهْرِ بَعْدَ عَشْرِ دَقَائِقَ"
        "العصر" -> "اِقْتَرَبَ مَوْعِدُ صَلَاةِ الْعَصْرِ بَعْدَ عَشْرِ دَقَائِقَ"
        "المغرب" -> "اِقْتَرَبَ مَوْعِدُ صَلَاةِ الْمَغْرِبِ بَعْدَ عَشْرِ دَقَائِقَ"
        "العشاء" -> "اِقْتَرَبَ مَوْعِدُ صَلَاةِ الْعِشَاءِ بَعْدَ عَشْرِ دَقَائِقَ"
        "الجمعة" -> "اِقْتَرَبَ مَوْعِدُ صَلَاةِ الْجُمُعَةِ بَعْدَ عَشْرِ دَقَائِقَ"
        else -> "اِقْتَرَبَ مَوْعِدُ الصَّلَاةِ بَعْدَ عَشْرِ دَقَائِقَ"
    }

    /** Raw resource name of the pre-prayer nudge for [prayer], or "" if there is none. */
    fun prepareRawFor(prayer: String): String = when (prayer) {
        "الفجر" -> "prepare_fajr"
        "الظهر" -> "prepare_dhuhr"
        "العصر" -> "prepare_asr"
        "المغرب" -> "prepare_maghrib"
        "العشاء" -> "prepare_isha"
        "الجمعة" -> "prepare_jumua"
        else -> ""
    }

    /** Raw resource name of the adhan for [prayer], or "" if there is none. */
    fun rawFor(prayer: String): String = when (prayer) {
        "الفجر" -> "adhan_fajr"
        "الظهر" -> "adhan_dhuhr"
        "العصر" -> "adhan_asr"
        "المغرب" -> "adhan_maghrib"
        "العشاء" -> "adhan_isha"
        "الجمعة" -> "adhan_jumua"
        else -> ""
    }
}
