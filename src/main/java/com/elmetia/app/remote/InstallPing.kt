/*
 * Counts active installs by posting this install's random id at most once per UTC day. installId
 * creates a 32-hex id on first use and keeps it in private preferences. due compares the stored
 * last_day with the current epoch day, and maybePing posts the id and writes last_day only on HTTP
 * 200. pingInBackground checks due and then runs maybePing on a new thread. The id and the day
 * mark share one preferences file, so clearing app data resets both.
 */
package com.elmetia.app.remote

import android.content.Context
import com.elmetia.app.util.Servers
import org.json.JSONObject
import java.util.UUID

/**
 * Daily anonymous install ping → counts active installs. No UI, nothing on screen.
 * At most one successful ping per UTC day per device, fire-and-forget, no user
 * interaction needed. It carries ONLY this install's random id.
 */
object InstallPing {

    private const val PREFS = "install_ping"

    /** Stable random 32-hex install id (this install only; resets if app data is cleared). */
    fun installId(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = p.getString("id", null)
        // A stored value of any other length counts as missing and is replaced with a new id.
        if (existing != null && existing.length == 32) return existing
        val fresh = UUID.randomUUID().toString().replace("-", "")
        p.edit().putString("id", fresh).apply()
        return fresh
    }

    /**
     * Integer division by the milliseconds in a day gives the epoch day, which rolls over at UTC
     * midnight; for example, 86_400_000 ms is day 1.
     */
    private fun today(now: Long): Long = now / (24L * 60L * 60L * 1000L)

    /** True until a ping has been recorded for the current UTC day. */
    fun due(ctx: Context, now: Long = System.currentTimeMillis()): Boolean {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return p.getLong("last_day", -1L) != today(now)
    }

    /**
     * Fire the ping IF due (once per day). Only records the day on success, so a
     * failed ping is retried on a later call. Never throws, never shows anything.
     */
    fun maybePing(
        ctx: Context,
        now: Long = System.currentTimeMillis(),
        transport: OwnerPublish.Transport = OwnerPublish.HttpsPost(),
    ): Boolean {
        return try {
            if (!due(ctx, now)) return false
            val body = JSONObject().put("id", installId(ctx)).toString().encodeToByteArray()
            val (code, _) = transport.post(Servers.url("https://ping-service.example/ping"), body, emptyMap())
            if (code == 200) {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong("last_day", today(now)).apply()
                true
            } else false
        } catch (t: Throwable) { false }
    }

    /**
     * Off-main-thread ping: the HttpsPost runs a blocking network call. Gated by [due]
     * first so already-pinged days spawn no thread at all. Never throws.
     */
    fun pingInBackground(ctx: Context) {
        // The application context is passed to the thread, so the work does not hold on to a
        // shorter-lived context.
        val app = ctx.applicationContext
        try {
            if (due(app)) Thread { maybePing(app) }.start()
        } catch (t: Throwable) { /* never block the caller */ }
    }
}
