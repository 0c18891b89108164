/*
 * Wraps the "remote" SharedPreferences file in typed properties. Every getter reads from prefs,
 * and every setter commits with apply(). Instances hold no state of their own, so RemoteGuard
 * creates a fresh one on each call.
 */
package com.elmetia.app.remote

import android.content.Context
import android.content.SharedPreferences

/** كل ما يخصّ المحتوى البعيد يعيش في ملف تفضيلات واحد. */
class RemotePrefs(ctx: Context) {
    /**
     * applicationContext ties the preferences to the application, not to whichever component was
     * passed in.
     */
    private val prefs = ctx.applicationContext.getSharedPreferences("remote", Context.MODE_PRIVATE)

    /**
     * Defaults to true, so remote content stays on until something turns it off.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", true)
        set(v) = prefs.edit().putBoolean("enabled", v).apply()

    var seq: Long
        get() = prefs.getLong("seq", 0)
        set(v) = prefs.edit().putLong("seq", v).apply()

    /**
     * Null means no tag has been stored yet.
     */
    var etag: String?
        get() = prefs.getString("etag", null)
        set(v) = prefs.edit().putString("etag", v).apply()

    var lastFetch: Long
        get() = prefs.getLong("last_fetch", 0)
        set(v) = prefs.edit().putLong("last_fetch", v).apply()

    /**
     * A stored null is normalised to an empty string, so callers never see null.
     */
    var lastError: String
        get() = prefs.getString("last_error", "") ?: ""
        set(v) = prefs.edit().putString("last_error", v).apply()

    /** طُبِّق محتوى جديد ولم يُعتمَد إقلاع سليم بعده بعد. */
    var pendingApply: Boolean
        get() = prefs.getBoolean("pending", false)
        set(v) = prefs.edit().putBoolean("pending", v).apply()

    /**
     * Each "crashes += 1" is a separate read and a separate apply write, not one atomic step.
     */
    var crashes: Int
        get() = prefs.getInt("crashes", 0)
        set(v) = prefs.edit().putInt("crashes", v).apply()

    /** أُوقف المحتوى البعيد تلقائياً بعد تعطّلين متتاليين. */
    var killed: Boolean
        get() = prefs.getBoolean("killed", false)
        set(v) = prefs.edit().putBoolean("killed", v).apply()

    /** الحزم المعطّلة محلّياً. */
    var disabledPacks: Set<String>
        get() = prefs.getStringSet("disabled", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("disabled", v).apply()
}
