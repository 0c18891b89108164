/*
 * Lets the owner of the app read and change remote content through requests that a device-bound
 * key signs. Pairing registers the Keystore public key with a one-time code and records success in
 * private preferences. After that, each owner action builds a JSON object and passes it to authed,
 * which adds ts, signs the final bytes through backend and posts them through a Transport.
 * Transport and KeyBackend are the two points that can be swapped: per call for Transport, or
 * through the backend field for keys. Failures are never thrown to callers; they come back as
 * Result(false, label), null, false or -1, depending on the method.
 */
package com.elmetia.app.remote

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.elmetia.app.util.Servers
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

// Owner-only signed write channel. The private key lives in the Android Keystore and is only
// used to sign request bodies; pairing sends the public key, and every later request carries an
// ECDSA signature of its exact body bytes.
object OwnerPublish {

    /**
     * One private preferences file holds three keys: the paired flag, the exported public key
     * (pub_b64) and the sent log.
     */
    private const val PREFS = "owner_publish"
    /**
     * Key generation and signing must use this same alias, or signDer finds no entry to sign with.
     */
    private const val ALIAS = "bnf_owner_publish_key"
    val WORKER: String get() = Servers.url("https://publish-api.example")

    /**
     * On success detail holds the raw response text; on failure it holds a short label such as
     * bad_code, http_<status> <text> or an exception class name.
     */
    class Result(val ok: Boolean, val detail: String)

    /** Sends a POST body with extra headers and returns (status code, response text). */
    interface Transport {
        fun post(url: String, body: ByteArray, headers: Map<String, String>): Pair<Int, String>
    }

    /**
     * Default transport: one HttpURLConnection per call, always disconnected in finally, whether
     * the call succeeds or throws.
     */
    class HttpsPost : Transport {
        override fun post(url: String, body: ByteArray, headers: Map<String, String>): Pair<Int, String> {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                // Connect may take up to 20 seconds and each read up to 60 seconds, which leaves
                // room for large base64 audio or image bodies.
                conn.connectTimeout = 20_000
                conn.readTimeout = 60_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // Caller headers are set after Content-Type, so a caller can override it; authed
                // uses this step to add X-BNF-SIG.
                for ((k, v) in headers) conn.setRequestProperty(k, v)
                conn.outputStream.use { it.write(body) }
                // Reading responseCode sends the request and waits for the status; errors such as
                // a timeout propagate to the caller's catch.
                val code = conn.responseCode
                var text = ""
                // A body that cannot be read leaves the text empty.
                try {
                    // Non-2xx bodies come from errorStream, which can be null, so the elvis
                    // operator falls back to an empty string.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    text = stream?.readBytes()?.decodeToString() ?: ""
                } catch (_: Throwable) {}
                return code to text
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app; every pairing and sent-log method
     * goes through this accessor.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Has the owner paired (key registered)? Locally tracked; never inferred from network. */
    fun isPaired(ctx: Context): Boolean = try {
        prefs(ctx).getBoolean("paired", false)
    } catch (_: Throwable) { false }

    /**
     * Set only when pair succeeds; selfCheck compares it with the key the backend currently holds.
     */
    fun publicKeyB64(ctx: Context): String? = try {
        prefs(ctx).getString("pub_b64", null)
    } catch (_: Throwable) { null }

    /** Generate-once P-256 keypair in the Android Keystore (public for export, private never). */
    fun ensureKeypair(): String = backend.publicB64()

    /** Key storage backend; replaceable through `backend`. */
    interface KeyBackend { fun publicB64(): String; fun signDer(body: ByteArray): ByteArray }

    /**
     * Each call builds a fresh KeyStore handle, so no state is cached in this object between
     * calls.
     */
    private object AndroidKeystoreBackend : KeyBackend {
        override fun publicB64(): String {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (ks.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry)?.let {
                return Base64.encodeToString(it.certificate.publicKey.encoded, Base64.NO_WRAP)
            }
            // Reached only when no entry exists: the new P-256 key is restricted to signing with
            // SHA-256, matching the SHA256withECDSA used in signDer.
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            kpg.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build(),
            )
            // The encoded public key is X.509 SubjectPublicKeyInfo bytes, sent as base64 on a
            // single line.
            return Base64.encodeToString(kpg.generateKeyPair().public.encoded, Base64.NO_WRAP)
        }

        override fun signDer(body: ByteArray): ByteArray {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // If no key exists under ALIAS, this cast throws; authed catches the exception and
            // reports its class name in Result.detail.
            val entry = ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
            return Signature.getInstance("SHA256withECDSA").run {
                // The output is a DER-encoded ECDSA signature, which is why sign base64-encodes it
                // without further processing.
                initSign(entry.privateKey); update(body); sign()
            }
        }
    }

    @Volatile
    internal var backend: KeyBackend = AndroidKeystoreBackend

    /** Sign the raw body bytes (SHA256withECDSA) with the Keystore private key → base64 DER. */
    fun sign(body: ByteArray): String {
        // NO_WRAP keeps the signature on one line, because a line break is not valid inside an
        // HTTP header value.
        return Base64.encodeToString(backend.signDer(body), Base64.NO_WRAP)
    }

    /**
     * Pair using a one-time code. Sends only the PUBLIC key.
     * 200 → mark paired locally. 409 → paired only if a signed request is accepted. 403 → wrong/used code.
     */
    fun pair(ctx: Context, code: String, transport: Transport = HttpsPost()): Result = try {
        // Creating or reusing the key first means the same public key is both sent and stored on
        // success.
        val pub = ensureKeypair()
        // The code is trimmed so that stray whitespace from input does not show up as a wrong code
        // (403).
        val body = JSONObject().put("pub", pub).put("code", code.trim()).toString().toByteArray()
        val (st, resp) = transport.post("$WORKER/pair", body, emptyMap())
        when (st) {
            // The paired flag and pub_b64 are written together, so isPaired and selfCheck always
            // refer to the key that was registered.
            200 -> { prefs(ctx).edit().putBoolean("paired", true).putString("pub_b64", pub).apply(); Result(true, "paired") }
            409 -> {
                // Already paired counts only if the server accepts a request signed with this key.
                val probe = JSONObject().toString().toByteArray()
                // /stats is a read-only signed call; a 200 there shows the server already holds
                // this public key.
                if (authed("/stats", probe, transport).ok) {
                    prefs(ctx).edit().putBoolean("paired", true).putString("pub_b64", pub).apply()
                    Result(true, "already")
                } else {
                    // Any non-200 probe result ends here, including network errors, so a transient
                    // failure also reads as key_mismatch.
                    Result(false, "key_mismatch")
                }
            }
            // Any status other than 200, 409 or 403 keeps the response text in detail for display.
            403 -> Result(false, "bad_code")
            else -> Result(false, "http_$st $resp")
        }
    } catch (e: Throwable) { Result(false, e.javaClass.simpleName) }

    /** Local-only un-pair: clears the paired flag. */
    fun unpairLocal(ctx: Context) = prefs(ctx).edit().putBoolean("paired", false).apply()

    /**
     * Shared by every signed endpoint: the body must parse as a JSON object, otherwise the parse
     * throws and becomes Result(false, exception name).
     */
    private fun authed(path: String, bodyIn: ByteArray, transport: Transport): Result {
        return try {
            // Adds a timestamp, signs the exact body bytes and sends the signature in X-BNF-SIG.
            val body = JSONObject(bodyIn.toString(Charsets.UTF_8)).put("ts", System.currentTimeMillis()).toString().toByteArray()
            val sig = sign(body)
            val (st, resp) = transport.post("$WORKER$path", body, mapOf("X-BNF-SIG" to sig))
            // Only 200 counts as success; other 2xx codes are reported as failures with their
            // status and text.
            if (st == 200) Result(true, resp) else Result(false, "http_$st $resp")
        } catch (e: Throwable) { Result(false, e.javaClass.simpleName) }
    }

    /** One honor request as listed for the owner. */
    data class Honor(val id: String, val name: String, val days: Int, val status: String)

    /** List honor requests for owner review, or null on failure. */
    fun honorList(ctx: Context, transport: Transport = HttpsPost()): List<Honor>? = try {
        /**
         * Any failure returns null rather than an empty list, so callers can tell "none pending"
         * apart from an error.
         */
        val r = authed("/honor/owner/list", "{}".toByteArray(), transport)
        if (r.ok) {
            // A missing honors array counts as an empty list; an entry without days defaults to 7.
            val arr = JSONObject(r.detail).optJSONArray("honors") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Honor(o.optString("id"), o.optString("name"), o.optInt("days", 7), o.optString("status"))
            }
        } else null
    } catch (_: Throwable) { null }

    /** Approve or reject an honor request by id. */
    fun honorDecide(ctx: Context, id: String, approve: Boolean, transport: Transport = HttpsPost()): Boolean = try {
        // approve=true sends status "approved", false sends "rejected"; no other values are
        // produced here.
        val body = JSONObject().put("id", id).put("status", if (approve) "approved" else "rejected").toString()
        authed("/honor/owner/decide", body.toByteArray(), transport).ok
    } catch (_: Throwable) { false }

    /** Release an honor by name. */
    fun honorRelease(ctx: Context, name: String, transport: Transport = HttpsPost()): Boolean = try {
        val body = JSONObject().put("name", name).toString()
        authed("/honor/owner/release", body.toByteArray(), transport).ok
    } catch (_: Throwable) { false }

    /**
     * Publish a signed message. Optional fields are only sent when set; `kind` is omitted for
     * "notice", `window` is sent only for morning|evening, and public sends also set confirmPublic.
     * `stop` and `renotify` are sent as flags; `idOverride` supplies the message id.
     */
    fun publishMessage(
        title: String,
        bodyText: String,
        link: String = "",
        expiresEpochSec: Long = 0,
        publicSend: Boolean = false,
        transport: Transport = HttpsPost(),
        kind: String = "notice",
        buttonText: String = "",
        imageJpeg: ByteArray? = null,
        atEpochSec: Long = 0L,
        sound: String = "",
        window: String = "",
        stop: Boolean = false,
        renotify: Boolean = false,
        idOverride: String = "",
    ): Result {
        // Title and body are always sent trimmed; each optional field below is added only when it
        // differs from its default. Example: the default kind "notice" with no link sends only
        // title and body (plus ts from authed).
        val o = JSONObject().put("title", title.trim()).put("body", bodyText.trim())
        if (kind != "notice") o.put("kind", kind)
        // The image travels inline as base64, which makes the signed body about a third larger
        // than the JPEG.
        if (imageJpeg != null) o.put("imageB64", Base64.encodeToString(imageJpeg, Base64.NO_WRAP))
        if (buttonText.isNotBlank()) o.put("buttonText", buttonText.trim())
        if (link.isNotBlank()) o.put("link", link.trim())
        if (expiresEpochSec > 0) o.put("expires", expiresEpochSec)
        if (publicSend) o.put("public", true).put("confirmPublic", true)
        if (atEpochSec > 0L) o.put("at", atEpochSec)
        if (sound.isNotBlank()) o.put("sound", sound.trim())
        // Any other window value, including the empty default, is dropped without an error.
        if (window == "morning" || window == "evening") o.put("window", window)
        if (stop) o.put("stop", true)
        if (renotify) o.put("renotify", true)
        if (idOverride.isNotBlank()) o.put("id", idOverride.trim())
        return authed("/message", o.toString().toByteArray(), transport)
    }

    /** Read contact-form messages for owner-side review. Null on failure. */
    fun listContactMessages(transport: Transport = HttpsPost()): org.json.JSONArray? =
        authed("/contact/list", JSONObject().toString().toByteArray(), transport).takeIf { it.ok }?.let {
            try { JSONObject(it.detail).optJSONArray("messages") } catch (_: Throwable) { null }
        }

    /** Delete processed contact messages by id. Returns deleted count, or -1 on failure. */
    fun deleteContactMessages(ids: List<String>, transport: Transport = HttpsPost()): Int {
        // The ids are sent in the order given; an empty list still sends {"ids":[]}.
        val arr = org.json.JSONArray().also { a -> ids.forEach { a.put(it) } }
        val r = authed("/contact/delete", JSONObject().put("ids", arr).toString().toByteArray(), transport)
        if (!r.ok) return -1
        // -1 means either a failed request or a response without a deleted count.
        return try { JSONObject(r.detail).optInt("deleted", -1) } catch (_: Throwable) { -1 }
    }

    /** List the published-message inventory. Null on failure. */
    fun listMessages(transport: Transport = HttpsPost()): org.json.JSONArray? =
        authed("/message/list", JSONObject().toString().toByteArray(), transport).takeIf { it.ok }?.let {
            try { JSONObject(it.detail).optJSONArray("messages") } catch (_: Throwable) { null }
        }

    /** Read the remote content config snapshot. Returns the `config` JSON object, or null on failure. */
    fun getConfig(transport: Transport = HttpsPost()): JSONObject? =
        authed("/config/get", JSONObject().toString().toByteArray(), transport).takeIf { it.ok }?.let {
            // Returns only the nested config object; setConfig sends the object as given, so
            // callers should pass back the same shape.
            try { JSONObject(it.detail).optJSONObject("config") } catch (_: Throwable) { null }
        }

    /** Write a config snapshot (same shape getConfig returns). */
    fun setConfig(cfg: JSONObject, transport: Transport = HttpsPost()): Result =
        authed("/config/set", cfg.toString().toByteArray(), transport)

    /** Read the wallpaper manifest. Null on failure. */
    fun getWallpapers(transport: Transport = HttpsPost()): JSONObject? =
        authed("/wallpapers/get", JSONObject().toString().toByteArray(), transport).takeIf { it.ok }?.let {
            try { JSONObject(it.detail).optJSONObject("wallpapers") } catch (_: Throwable) { null }
        }

    /** Replace the wallpaper manifest. Returns Result(ok, detail); detail carries the error on failure. */
    fun setWallpapers(index: JSONObject, transport: Transport = HttpsPost()): Result =
        authed("/wallpapers/set", index.toString().toByteArray(), transport)

    /** Upload one wallpaper image. Returns the path from the response, if any. */
    fun uploadWallpaper(name: String, bytes: ByteArray, transport: Transport = HttpsPost()): Pair<Result, String?> {
        val contentB64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // The name and base64 content are signed together, so the whole image is part of the
        // signature input.
        val r = authed("/wallpapers/image", JSONObject().put("name", name).put("contentB64", contentB64).toString().toByteArray(), transport)
        if (!r.ok) return r to null
        // An ok result can still carry a null path when the response lacks the field, has it
        // blank, or is not JSON.
        val path = runCatching { JSONObject(r.detail).optString("path", "").takeIf { it.isNotBlank() } }.getOrNull()
        return r to path
    }

    /** Read the accent colour list. Null on failure. */
    fun getColours(transport: Transport = HttpsPost()): org.json.JSONArray? =
        authed("/colours/get", JSONObject().toString().toByteArray(), transport).takeIf { it.ok }?.let {
            // getJSONArray throws when the key is missing; the catch turns that into null.
            try { JSONObject(it.detail).getJSONArray("colours") } catch (_: Throwable) { null }
        }

    /** Replace the accent colour set; validated locally first. */
    fun setColours(list: org.json.JSONArray, transport: Transport = HttpsPost()): Result {
        // Reject a set that fails RemoteValidators.colours before sending it.
        if (list.length() > 0) {
            val payload = JSONObject().put("colours", list).toString()
            // A null return from the validator counts as a rejection, and nothing is sent.
            if (RemoteValidators.colours(payload) == null) {
                return Result(false, "contrast_or_format")
            }
        }
        return authed("/colours/set", JSONObject().put("colours", list).toString().toByteArray(), transport)
    }

    /** Read the dua pool. Null on failure. */
    fun getDuas(transport: Transport = HttpsPost()): org.json.JSONArray? =
        authed("/duas/get", JSONObject().toString().toByteArray(), transport).takeIf { it.ok }?.let {
            // Like getColours, a missing items array yields null rather than an empty list.
            try { JSONObject(it.detail).getJSONArray("items") } catch (_: Throwable) { null }
        }

    /** Replace the dua pool; validated locally first. */
    fun setDuas(list: org.json.JSONArray, transport: Transport = HttpsPost()): Result {
        // Reject a list that fails RemoteAdhkar.validate before sending it.
        if (list.length() > 0) {
            val payload = JSONObject().put("items", list).toString()
            // Same pattern as setColours: a null result from validate blocks the upload.
            if (RemoteAdhkar.validate(payload) == null) {
                return Result(false, "text_or_source_missing")
            }
        }
        return authed("/duas/set", JSONObject().put("items", list).toString().toByteArray(), transport)
    }

    /** Read the hide-flags: set of flag names to hide. Null on failure. */
    fun getHidden(transport: Transport = HttpsPost()): Set<String>? =
        authed("/flags/get", JSONObject().toString().toByteArray(), transport).takeIf { it.ok }?.let {
            try {
                // Duplicate names in the response collapse when converted to a Set.
                val a = JSONObject(it.detail).getJSONArray("hide")
                (0 until a.length()).map { i -> a.getString(i) }.toSet()
            } catch (_: Throwable) { null }
        }

    /** Replace the hide-flag set. */
    fun setHidden(hide: Collection<String>, transport: Transport = HttpsPost()): Result {
        // Iteration order of hide decides the array order; duplicates in a List are sent as they
        // are.
        val arr = org.json.JSONArray()
        for (h in hide) arr.put(h)
        return authed("/flags/set", JSONObject().put("hide", arr).toString().toByteArray(), transport)
    }

    /** Active devices seen in the last 7 days, or -1 on failure. */
    fun activeLast7(transport: Transport = HttpsPost()): Int {
        // The same endpoint as pair's probe, so a working call here also shows the pairing is
        // accepted.
        val r = authed("/stats", JSONObject().toString().toByteArray(), transport)
        if (!r.ok) return -1
        // Returns -1 if active7 is missing or is not an int.
        return try { JSONObject(r.detail).getInt("active7") } catch (_: Throwable) { -1 }
    }

    /** Retract a published item by id. */
    fun unpublish(id: String, transport: Transport = HttpsPost()): Result =
        authed("/unpublish", JSONObject().put("id", id).toString().toByteArray(), transport)

    /** Local log of what the owner sent from this phone; kept in app prefs only. */
    class Sent(val id: String, val label: String, val kind: String, val mode: String, val atMs: Long)

    /**
     * An entry without id makes getString throw, which empties the whole returned list rather than
     * skipping that one entry.
     */
    fun sentLog(ctx: Context): List<Sent> = try {
        val arr = org.json.JSONArray(prefs(ctx).getString("sent_log", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Sent(o.getString("id"), o.optString("label"), o.optString("kind"), o.optString("mode"), o.optLong("at"))
        }
    } catch (_: Throwable) { emptyList() }

    /** Record a sent item at the front of the log. Keeps the 50 newest entries. */
    fun logSent(ctx: Context, id: String, label: String, kind: String, mode: String) {
        try {
            val arr = org.json.JSONArray()
            // Only the new entry's label is cut to 60 characters; older entries are copied back
            // unchanged.
            arr.put(JSONObject().put("id", id).put("label", label.take(60)).put("kind", kind).put("mode", mode).put("at", System.currentTimeMillis()))
            // One new entry plus at most 49 old ones gives 50. Example: with 50 stored, the newest
            // 49 stay and the oldest is dropped.
            sentLog(ctx).take(49).forEach {
                arr.put(JSONObject().put("id", it.id).put("label", it.label).put("kind", it.kind).put("mode", it.mode).put("at", it.atMs))
            }
            // The log is rewritten in full each time; apply() saves asynchronously, and errors are
            // ignored.
            prefs(ctx).edit().putString("sent_log", arr.toString()).apply()
        } catch (_: Throwable) {}
    }

    fun logRemove(ctx: Context, id: String) {
        try {
            val arr = org.json.JSONArray()
            // Every entry with this id is removed; a missing id rewrites the log unchanged.
            sentLog(ctx).filter { it.id != id }.forEach {
                arr.put(JSONObject().put("id", it.id).put("label", it.label).put("kind", it.kind).put("mode", it.mode).put("at", it.atMs))
            }
            prefs(ctx).edit().putString("sent_log", arr.toString()).apply()
        } catch (_: Throwable) {}
    }

    /** Publish a signed audio pack. Files over 2,560,000 bytes are rejected locally. */
    fun publishAudio(
        fileName: String,
        mp3: ByteArray,
        label: String,
        use: String,
        fajr: Boolean,
        minApp: Int,
        transport: Transport = HttpsPost(),
    ): Result {
        // Checked before encoding: 2,560,000 bytes become 3,413,336 base64 characters, so the
        // limit also caps the signed body.
        if (mp3.size > 2_560_000) return Result(false, "too_large")
        val o = JSONObject()
            .put("fileName", fileName)
            .put("contentB64", Base64.encodeToString(mp3, Base64.NO_WRAP))
            .put("label", label.trim())
            .put("use", use)
            .put("fajr", fajr)
            .put("minApp", minApp)
        // minApp and fajr are sent as given, with no local checks.
        return authed("/audio", o.toString().toByteArray(), transport)
    }

    /** One row in the owner's audio inventory. */
    class AudioItem(
        val id: String,
        val label: String,
        val use: String,
        val fajr: Boolean,
        val version: Int,
        val size: Int,
    )

    /** List the audio packs, or null on failure. */
    fun listAudio(transport: Transport = HttpsPost()): List<AudioItem>? {
        val r = authed("/audio/list", JSONObject().toString().toByteArray(), transport)
        if (!r.ok) return null
        return try {
            val a = JSONObject(r.detail).getJSONArray("packs")
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // Only id is required; version defaults to 1 and size to 0, and one bad entry
                // makes the whole list null.
                AudioItem(o.getString("id"), o.optString("label"), o.optString("use"),
                    o.optBoolean("fajr"), o.optInt("version", 1), o.optInt("size"))
            }
        } catch (_: Throwable) { null }
    }

    /** Replace a pack's audio bytes, optionally relabelling it. */
    fun replaceAudio(id: String, mp3: ByteArray, newLabel: String = "", transport: Transport = HttpsPost()): Result {
        // Same size limit as publishAudio, checked before any base64 encoding.
        if (mp3.size > 2_560_000) return Result(false, "too_large")
        val o = JSONObject()
            .put("id", id)
            .put("contentB64", Base64.encodeToString(mp3, Base64.NO_WRAP))
        // A blank newLabel leaves the label field out of the body entirely.
        if (newLabel.isNotBlank()) o.put("label", newLabel.trim())
        return authed("/audio/replace", o.toString().toByteArray(), transport)
    }

    /** Removes an audio pack through unpublish. */
    fun deleteAudio(id: String, transport: Transport = HttpsPost()): Result =
        unpublish(id, transport)

    /** True if the stored public key matches the key backend's current public key. */
    fun selfCheck(ctx: Context): Boolean {
        val saved = publicKeyB64(ctx) ?: return false
        // ensureKeypair creates a new key if the Keystore entry is gone; that key cannot match the
        // saved one, so the result is false.
        return try { ensureKeypair() == saved } catch (_: Throwable) { false }
    }
}
