/*
 * Client for the users service's points and code endpoints. Each public call builds a JSON body
 * with UsersApi.secretId and its own arguments, then sends it through post. post writes the body
 * as UTF-8 and reads either the success stream or the error stream. It wraps the result in a
 * UsersApi.Reply with the success flag, status, parsed JSON and a message passed through
 * UsersApi.clean. Any exception becomes a Reply with success false and code 0, so callers never
 * receive a throw.
 */
package com.elmetia.app.remote

import android.content.Context
import com.elmetia.app.util.Servers
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Points and code client for the users service. Requests are identified by this
 * device's secret id.
 */
object PointsApi {

    /** Request timeout in milliseconds. */
    private const val TIMEOUT_MS = 10_000

    private fun post(path: String, body: JSONObject): UsersApi.Reply = try {
        val c = (URL(Servers.url("https://accounts-api.example" + path)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "Elmetia-Android")
        }
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = c.responseCode
        // Error statuses carry their body on errorStream, which can be null; in that case the text
        // falls back to empty.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        c.disconnect()
        // An empty or non-JSON body gives a null json and therefore a null message, and the call
        // does not fail.
        val json = runCatching { JSONObject(text) }.getOrNull()
        UsersApi.Reply(code in 200..299, code, json,
            json?.optString("message", "")?.let(UsersApi::clean)
        )
    } catch (t: Throwable) {
        UsersApi.Reply(false, 0, null, null)
    }

    /**
     * Codes are trimmed and uppercased with Locale.ROOT, so " ab12 " is sent as "AB12" whatever
     * the device locale is.
     */
    fun lookup(ctx: Context, code: String): UsersApi.Reply =
        post("/points/lookup", JSONObject().put("id", UsersApi.secretId(ctx))
            .put("code", code.trim().uppercase(Locale.ROOT)))

    fun create(ctx: Context, points: Int, maxUses: Int): UsersApi.Reply =
        post("/code/create", JSONObject().put("id", UsersApi.secretId(ctx))
            .put("points", points).put("max_uses", maxUses))

    fun redeem(ctx: Context, code: String): UsersApi.Reply =
        post("/code/redeem", JSONObject().put("id", UsersApi.secretId(ctx))
            .put("code", code.trim().uppercase(Locale.ROOT)))

    fun cancel(ctx: Context, code: String): UsersApi.Reply =
        post("/code/cancel", JSONObject().put("id", UsersApi.secretId(ctx))
            .put("code", code.trim().uppercase(Locale.ROOT)))
}
