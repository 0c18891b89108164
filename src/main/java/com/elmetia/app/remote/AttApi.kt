/*
 * Talks to the attachment service over HTTPS. uploadSealed base64-encodes an already sealed blob
 * and hands it to UsersApi.attPut. fetch downloads a blob by token with a GET that identifies the
 * caller by UsersApi.secretId. Every path catches Throwable, so callers get an unsuccessful Reply
 * with code 0, or a null array, instead of an exception.
 */
package com.elmetia.app.remote

import android.content.Context
import android.util.Base64
import com.elmetia.app.util.Servers
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Attachment client for the /att endpoint: uploads sealed blobs and
 * fetches them by token.
 */
object AttApi {
    private const val TIMEOUT_MS = 60000

    /** Per-type max size (bytes). */
    const val AUDIO_MAX = 2 * 1024 * 1024
    /**
     * Caps are in bytes: AUDIO_MAX is 2,097,152, while IMAGE_MAX and FILE_MAX are 5,242,880.
     */
    const val IMAGE_MAX = 5 * 1024 * 1024
    const val FILE_MAX = 5 * 1024 * 1024

    /** Upload the ALREADY-SEALED blob as base64 via UsersApi.attPut;
     *  any failure yields an unsuccessful reply. */
    fun uploadSealed(ctx: Context, dev: String, toPub: String, blob: ByteArray, sigB64: String): UsersApi.Reply =
        try {
            UsersApi.attPut(ctx, dev, toPub, Base64.encodeToString(blob, Base64.NO_WRAP), sigB64)
        } catch (t: Throwable) {
            // Code 0 with no JSON or message marks a failure that produced no HTTP reply.
            UsersApi.Reply(false, 0, null, null)
        }

    /** Fetch an att blob by token; null on a non-2xx response or error. */
    fun fetch(ctx: Context, tok: String): ByteArray? {
        return try {
            // Only the secret id is URL-encoded; the token is appended to the path as given.
            val u = URL(Servers.url(
                "https://api.example/att/" + tok + "?id=" +
                java.net.URLEncoder.encode(UsersApi.secretId(ctx), "UTF-8")
            ))
            val c = u.openConnection() as HttpURLConnection
            c.requestMethod = "GET"
            c.connectTimeout = 20000
            c.readTimeout = 30000
            c.setRequestProperty("User-Agent", "Elmetia-Android")
            // For non-2xx codes the body is not read and null is returned.
            val bytes = if (c.responseCode in 200..299) c.inputStream.use { it.readBytes() } else null
            c.disconnect()
            bytes
        } catch (t: Throwable) {
            null
        }
    }

    private fun call(path: String, body: JSONObject): UsersApi.Reply {
        return try {
            val c = URL(Servers.url("https://api.example" + path)).openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.connectTimeout = TIMEOUT_MS; c.readTimeout = TIMEOUT_MS; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.setRequestProperty("User-Agent", "Elmetia-Android")
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Non-2xx bodies come from the error stream, so a server message still reaches the
            // Reply. A missing stream yields empty text.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            c.disconnect()
            // Unparsable or empty text gives null JSON, and therefore a null message.
            val j = runCatching { JSONObject(text) }.getOrNull()
            UsersApi.Reply(code in 200..299, code, j, j?.optString("message", "")?.let { UsersApi.clean(it) })
        } catch (t: Throwable) {
            UsersApi.Reply(false, 0, null, null)
        }
    }
}
