/*
 * Maps the stored iqama setting to one of three fixed clips, each with a key, a raw name and a
 * display label, and always returns a usable clip.
 */
package com.elmetia.app.prayer

import android.content.Context
import com.elmetia.app.data.SettingsStore

/** Iqama clip registry; the keys are stored in SettingsStore.iqamaSound. */
object IqamaClips {
    data class Opt(val key: String, val raw: String, val label: String)

    val all = listOf(
        Opt("iqama_1", "iqama_1", "الإقامة — الشيخ الحصري"),
        Opt("iqama_2", "iqama_2", "الإقامة — الشيخ ياسر الدوسري"),
        Opt("iqama_3", "iqama_3", "الإقامة — الحرم"),
    )

    /** Chosen iqama clip (falls back to the first if nothing matches — never null). */
    fun chosen(context: Context): Opt {
        /**
         * A failing settings read falls back to the first key. A stored key that matches none of
         * the entries in all is caught by the lookup below.
         */
        val key = runCatching { SettingsStore(context).iqamaSound }
            .getOrDefault(all[0].key)
        return all.firstOrNull { it.key == key } ?: all[0]
    }

    fun rawOf(context: Context): String = chosen(context).raw
}
