/*
 * Registers this device's FCM token with the server under the current secret id, at most once per
 * distinct token, and removes all of that id's tokens on sign-out. ensure fetches the token on a
 * background thread and passes it to register, which PushService also calls when the token
 * rotates. register compares the token with the last one the server accepted, kept in the
 * "push_state" preferences, and records it only after a 2xx reply, so a failed send is retried on
 * the next ensure or onNewToken. Every network and storage error is swallowed, and no caller
 * learns the outcome.
 */
package com.elmetia.app.push

import android.content.Context
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.util.Servers
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * إشعارات الدفع (FCM).
 *
 * ما يفعله (أخطاء الشبكة والتسجيل تُبلَع بصمت):
 *  - يجلب رمز FCM من غوغل.
 *  - يُسجّل الرمز لدى المعرّف السرّي الحالي في الخادم (/push/register) ليعرف الخادم
 *    أين يُرسل عند وصول رسالة/رد.
 *  - يُعيد التسجيل إذا تغيّر الرمز (تجديده) في PushService.onNewToken.
 *  - يلغي كل رموز المعرّف عند الخروج (unregister-all) لإيقاف الإشعارات نهائياً.
 */
object Push {
    private const val PREFS = "push_state"
    /**
     * The last token the server accepted; unregisterAll clears it so a later sign-in registers
     * again.
     */
    private const val KEY_SENT = "sent_token"

    /** يضمن تسجيل رمز هذا المعرّف (مرة لكل رمز جديد، لا يُكرّر). يعمل على خيط خلفي. */
    fun ensure(ctx: Context) {
        if (!UsersApi.isRegistered(ctx)) return          // لا إشعارات قبل إنشاء المعرّف
        Thread {
            try {
                // Blocks this worker thread for up to 25 seconds; a timeout or task failure throws
                // into the catch, and nothing is sent this round.
                val tok = Tasks.await(FirebaseMessaging.getInstance().token,
                    25, TimeUnit.SECONDS)
                if (!tok.isNullOrBlank()) register(ctx, tok)
            } catch (_: Throwable) { /* بلا شبكة / بلا خدمات غوغل — لاحقاً */ }
        }.start()
    }

    /** يُسجّل رمزاً جديداً (يُستدعى من PushService.onNewToken). مرة لكل رمز. */
    fun register(ctx: Context, token: String) {
        try {
            val id = UsersApi.secretId(ctx)
            if (id.isNullOrBlank() || token.isBlank()) return
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Skips the request for a token that was already accepted: if "A" is stored, another
            // call with "A" returns here, while a rotated "B" is posted.
            if (sp.getString(KEY_SENT, null) == token) return      // مسجَّل مسبقاً
            val body = JSONObject().put("id", id).put("token", token).put("platform", "android")
            // The token is saved only on success, so a failed post leaves the old value and the
            // next call tries again.
            if (post("/push/register", body))
                sp.edit().putString(KEY_SENT, token).apply()
        } catch (_: Throwable) { }
    }

    /** يُلغي كل رموز المعرّف (عند الخروج) لإيقاف الإشعارات نهائياً. */
    fun unregisterAll(ctx: Context, id: String) {
        try {
            if (id.isNotBlank()) {
                val body = JSONObject().put("id", id).put("all", true)
                post("/push/unregister", body)
            }
        } catch (_: Throwable) { }
        // This runs in its own try, so the local token is cleared even when the server call throws
        // or fails.
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply() }
        catch (_: Throwable) { }
    }

    /**
     * Synchronous, so it must run off the main thread; it returns true only for a 2xx status, and
     * any exception gives false.
     */
    private fun post(path: String, body: JSONObject): Boolean = try {
        val u = URL(Servers.url("https://users-api.example$path"))
        val c = (u.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 15000
            doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        // Closing the writer with use flushes the JSON body before responseCode sends the request
        // and reads the status.
        OutputStreamWriter(c.outputStream, "UTF-8").use { it.write(body.toString()) }
        val ok = c.responseCode in 200..299
        // On a non-2xx status the input stream throws, which this inner try absorbs.
        try { c.inputStream.close() } catch (_: Throwable) { }
        try { c.disconnect() } catch (_: Throwable) { }
        ok
    } catch (_: Throwable) { false }
}
