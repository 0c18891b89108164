/*
 * Tracks which feature cards are hidden remotely, plus a separate tones-tile switch, and turns a
 * flags document into a hidden set. parse only returns a set, and the caller has to store it in
 * hidden.
 */
package com.elmetia.app.remote

import org.json.JSONObject

/**
 * مفاتيح البطاقات التي يمكن إخفاؤها عن بُعد. ما خارج القائمة لا يُخفى أبداً.
 */
object RemoteFlags {
    val ALLOWED = setOf("radio", "tasbih", "studio", "follow", "daysky", "userbg")

    /** المجموعة المخفيّة الحالية. */
    @Volatile
    var hidden: Set<String> = emptySet()

    /**
     * Both checks apply, so a name that sits in hidden but is not in ALLOWED still shows.
     */
    fun isHidden(name: String): Boolean = name in hidden && name in ALLOWED

    @Volatile
    private var tonesTile: Boolean = false
    fun getTonesTile(): Boolean = tonesTile
    fun setTonesTile(show: Boolean) { tonesTile = show }

    fun tonesTileVisible(): Boolean = tonesTile

    /**
     * يُعيد مجموعة المخفيّ أو null عند أي شذوذ (الكلّ يظهر). يرفض إن: JSON معطوب/مفقود/v≠1،
     * عناصر زائدة، أو قيمة غير معروفة.
     */
    fun parse(json: String): Set<String>? = try {
        val o = JSONObject(json)
        if (o.optInt("v", 0) != 1) {
            null
        } else {
            val arr = o.getJSONArray("hide")
            // More entries than ALLOWED (six) rejects the whole document, even if the extras are
            // duplicates.
            if (arr.length() > ALLOWED.size) {
                null
            } else {
                val set = HashSet<String>()
                var ok = true
                // سقف احتياطي لعدد العناصر المقروءة
                for (i in 0 until arr.length().coerceAtMost(10)) {
                    val name = arr.getString(i)
                    if (name in ALLOWED) {
                        set.add(name)
                    } else {
                        // One unknown name rejects everything rather than being dropped; for
                        // example ["radio","x"] gives null.
                        ok = false
                    }
                }
                if (ok) set else null
            }
        }
    } catch (_: Throwable) {
        // Any JSON failure, such as a missing "hide" array or a non-string item, also gives null.
        null
    }
}
