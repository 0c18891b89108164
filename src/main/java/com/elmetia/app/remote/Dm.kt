/*
 * Ties this device's keystore identity to the server's key directory and message endpoints for
 * end-to-end messaging. On send, send calls uploadAttachment when there are bytes and then
 * sealFor, which uses peerDevices to fetch and pin the peer's keys before the envelope is posted.
 * On read, openThread opens each envelope and pins the sender's key through rememberSender. All
 * pins, key-changed flags and registration flags share one private preferences file, keyed as
 * k_<peer>_<device>, changed_<peer> and reg_<device>. Preference failures are swallowed by
 * runCatching, so a storage error reads as unset rather than throwing.
 */
package com.elmetia.app.remote

import android.content.Context
import android.util.Base64
import com.elmetia.app.crypto.AttCrypto
import com.elmetia.app.crypto.DmCrypto
import com.elmetia.app.crypto.DmErrors
import com.elmetia.app.crypto.DmPayload
import com.elmetia.app.crypto.Identity
import com.elmetia.app.crypto.KeystoreIdentity
import org.json.JSONArray

/**
 * Controller for the messenger: device registry, fan-out sealing for a send,
 * and opening a thread.
 *
 * Best-effort wrapper: when the identity can't be created on this device it
 * reports [supported]=false.
 *
 * Trust model: the server's key directory maps an account to its devices'
 * public keys so a sender can find where to encrypt. It is not trusted for
 * identity: every fetched key is pinned on first use (TOFU), a later change
 * sets [keyChanged] for that peer, and the user can compare a safety number
 * ([safetyNumber]) out-of-band.
 */
object Dm {

    /** TOFU pins (device kex keys we've seen) + per-peer key-change flags. */
    private const val PREFS = "dm_e2e"

    /**
     * Every pin and flag reader and writer goes through this one file, so the k_, changed_ and
     * reg_ prefixes must stay distinct to avoid key collisions.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** This install's own device id — see InstallPing. */
    fun deviceId(ctx: Context): String = InstallPing.installId(ctx)

    /** Binary keys travel as base64. */
    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    /** This device's identity, or null if it can't be created here. */
    fun identity(ctx: Context): Identity? =
        runCatching { KeystoreIdentity(ctx.applicationContext) }.getOrNull()

    /** Can this device do E2E at all? */
    fun supported(ctx: Context): Boolean = identity(ctx) != null

    /** Has THIS device already published its key? */
    fun registered(ctx: Context): Boolean =
        runCatching { prefs(ctx).getBoolean("reg_" + deviceId(ctx), false) }.getOrDefault(false)

    /**
     * Publish this device's keys so others can reach us. Returns the server
     * reply; on success the registered flag is set for this device.
     * Returns a failed Reply if the identity can't be created here.
     */
    fun register(ctx: Context, password: String): UsersApi.Reply {
        // Identity is checked first, so nothing reaches the server when this device can't hold
        // keys; the caller gets a failed Reply with a fixed message instead.
        val id = identity(ctx)
            ?: return UsersApi.Reply(false, 0, null, "مش قادر أأمّن الرسايل على الجهاز ده.")
        val dev = deviceId(ctx)
        // Both public halves are published: the kex key is what senders seal to, and the sign key
        // goes alongside it with the account password.
        val r = UsersApi.keyPut(ctx, dev, b64(id.kexPublic), b64(id.signPublic), password)
        if (r.ok) {
            // The flag is keyed by the device id, so if deviceId later returns another value,
            // registered reads false again; a failed write is ignored and the reply is still
            // returned.
            runCatching { prefs(ctx).edit().putBoolean("reg_" + dev, true).apply() }
        }
        return r
    }

    /**
     * The peer's device list, where every device's key is pinned on first use
     * (TOFU). A previously-pinned key that now differs is still returned but
     * [keyChanged] is set for that peer. Empty/unknown peers yield [].
     */
    fun peerDevices(ctx: Context, pub: String): List<DmCrypto.Device> {
        // A null directory reply is treated the same as a peer with no devices, which makes
        // sealFor return null.
        val arr = UsersApi.keyDevices(pub) ?: return emptyList()
        val out = mutableListOf<DmCrypto.Device>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("dev", "").trim()
            val kexB64 = o.optString("kex", "").trim()
            // Rows missing either field are skipped one by one rather than failing the whole list.
            if (id.isEmpty() || kexB64.isEmpty()) continue
            // The device is added before pinning, so a kex string that fails base64 decoding
            // throws here, leaving that device neither returned nor pinned while the loop moves
            // on.
            runCatching {
                out += DmCrypto.Device(id, unb64(kexB64))
                remember(ctx, pub, id, kexB64)
            }
        }
        return out
    }

    /**
     * Pin [kexB64] for (peer, device). First sighting pins it; a kex that is none
     * of the device's pinned keys raises the [keyChanged] flag and is pinned
     * only once the user confirms it through [acknowledge].
     */
    private fun remember(ctx: Context, pub: String, dev: String, kexB64: String) {
        runCatching {
            // Pins are per (peer, device), so a peer adding a new device id pins silently, while a
            // new key on a known device id trips the flag.
            val k = "k_" + pub + "_" + dev
            val p = prefs(ctx)
            val pinned = p.getString(k, null)
            val e = p.edit()
            // Example: pinned AAA, directory now says BBB, so changed_<pub> becomes true and the
            // pin stays AAA until acknowledge makes it "AAA BBB"; a later CCC raises it again.
            if (pinned != null && kexB64 !in pinned.split(' ')) {
                // A pinned device's key CHANGED — possible key substitution.
                e.putBoolean("changed_" + pub, true)
            }
            // Only ever pin a NEW device. Never overwrite a pinned key.
            if (pinned == null) e.putString(k, kexB64)
            e.apply()
        }
    }

    /**
     * TOFU for the sender key of an incoming message. Pins it on first sight;
     * a changed sender key for a pinned (peer, device) raises [keyChanged].
     */
    private fun rememberSender(ctx: Context, pub: String, dev: String, kex: ByteArray) {
        runCatching {
            val k = "k_" + pub + "_" + dev
            val p = prefs(ctx)
            // The raw sender key is re-encoded to compare with pins peerDevices stored from
            // directory strings; the two only match when the directory uses this same unwrapped
            // base64 text.
            val s = b64(kex)
            val pinned = p.getString(k, null)
            val e = p.edit()
            if (pinned != null && s !in pinned.split(' ')) {
                e.putBoolean("changed_" + pub, true)
            }
            // Only ever pin a NEW device — never overwrite a pinned key.
            if (pinned == null) e.putString(k, s)
            e.apply()
        }
    }

    /** Did the peer change a device key we had pinned? */
    fun keyChanged(ctx: Context, pub: String): Boolean =
        runCatching { prefs(ctx).getBoolean("changed_" + pub, false) }.getOrDefault(false)

    /**
     * Clear the key-changed flag for a peer and pin the keys of [devices], whose
     * safety number the user confirmed.
     */
    fun acknowledge(ctx: Context, pub: String, devices: List<DmCrypto.Device>) {
        // A confirmed key joins the device's earlier keys, so messages sealed before the change
        // still open quietly, while any key the user has not confirmed raises the flag again.
        runCatching {
            val p = prefs(ctx)
            val e = p.edit().putBoolean("changed_" + pub, false)
            for (d in devices) {
                val k = "k_" + pub + "_" + d.id
                val pinned = p.getString(k, null)
                val s = b64(d.kexPublic)
                if (pinned == null) e.putString(k, s)
                else if (s !in pinned.split(' ')) e.putString(k, "$pinned $s")
            }
            e.apply()
        }
    }

    /**
     * The out-of-band safety-number string for this thread. Null if there is
     * no identity on this device or no peer devices. Devices are sorted by id
     * for a stable rendering.
     */
    fun safetyNumber(ctx: Context, pub: String, devices: List<DmCrypto.Device>): String? {
        val id = identity(ctx) ?: return null
        // With no devices there is nothing to fingerprint, so null is returned rather than a
        // number covering only this side.
        if (devices.isEmpty()) return null
        // Keys are concatenated in id order, e.g. devices b then a yield a.kex followed by b.kex,
        // so the result doesn't depend on directory order; this side is represented only by this
        // device's own kex key.
        val others = devices.sortedBy { it.id }.fold(ByteArray(0)) { acc, d -> acc + d.kexPublic }
        return DmCrypto.safetyNumber(id.kexPublic, others)
    }

    /**
     * Seal [payload] for this device and [toPub]'s devices, returning the
     * envelope string ready to send — or null if there is no identity here or
     * the peer has no usable device.
     */
    fun sealFor(ctx: Context, toPub: String, payload: DmPayload): String? {
        val id = identity(ctx) ?: return null   // genuinely unsupported device
        val senderDev = deviceId(ctx)
        // This fetch also pins every peer key, so a send can raise keyChanged before anything is
        // sealed.
        val peerDevices = peerDevices(ctx, toPub)
        if (peerDevices.isEmpty()) return null   // peer has no registered device yet
        val all = ArrayList<DmCrypto.Device>()
        // This device is sealed to first, so the sent copy can later be opened by openThread here
        // with the same identity and device id.
        all.add(DmCrypto.Device(senderDev, id.kexPublic)) // this device too
        // A directory entry sharing this device's id is dropped, so that id appears once and
        // always with the local key rather than the directory's.
        all.addAll(peerDevices.filter { it.id != senderDev })
        return DmCrypto.seal(payload.toJson(), id, senderDev, all)
    }

    /** One decrypted message for the UI. */
    data class Msg(
        val text: String,
        val kind: String,
        val attTok: String?,
        val attKey: ByteArray?,   // key of the sealed attachment
        val attName: String?,
        val mine: Boolean,
        val at: Long,
        val legacy: Boolean,      // plaintext row
        // Non-null => an envelope we could not decrypt; shown as a system
        // banner instead of a message bubble.
        val problem: String? = null,
        val id: String? = null,   // server message id
    )

    /**
     * Open every message in a thread array into displayable [Msg]s. Plaintext
     * rows pass through as legacy; sealed rows are decrypted, and a row that
     * can't be decrypted becomes a "can't show" entry ([Msg.problem]).
     */
    fun openThread(ctx: Context, arr: JSONArray, peerPub: String): List<Msg> {
        val out = ArrayList<Msg>()
        /**
         * Resolved once for the whole thread; when null, every sealed row becomes a problem entry
         * while plaintext rows still display.
         */
        val id = identity(ctx)
        val devId = deviceId(ctx)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val mine = o.optBoolean("mine", false)
            val at = o.optLong("at", 0)
            // Only a row with an envelope takes the E2E path; anything else is
            // treated as legacy plaintext.
            val env = UsersApi.clean(o.optString("env", ""))
            if (env.isNullOrEmpty()) {
                val text = UsersApi.clean(o.optString("text", "")) ?: ""
                val att = o.optJSONObject("att")
                val tok = att?.optString("tok", "")?.trim()?.ifEmpty { null }
                // A plaintext row with neither text nor an attachment token is dropped entirely
                // rather than shown empty.
                if (text.isEmpty() && tok == null) continue
                // An att object without a kind gives file; a row with no att object at all gives
                // text.
                out.add(Msg(text, att?.optString("kind", "file") ?: "text", tok, null,
                    att?.optString("name", ""), mine, at, true,
                    id = o.optString("mid", "").trim().ifEmpty { null }))
                continue
            }
            if (id == null) {
                // Sealed, but this device has no keystore identity.
                out.add(Msg("", "text", null, null, null, mine, at, false, UNAVALIABLE,
                    o.optString("mid", "").trim().ifEmpty { null }))
                continue
            }
            // Any throw from opening, the pin write or reading the payload collapses to null here.
            val opened = runCatching {
                val opened = DmCrypto.open(env, id, devId)
                // TOFU the sender's per-device key only once we actually decrypted.
                if (!mine) rememberSender(ctx, peerPub, opened.senderDevice, opened.senderKex)
                val p = opened.payload
                Msg(p.text, p.kind, p.attTok, p.attKey, p.attName, mine,
                    if (p.at > 0) p.at else at, false,
                    id = o.optString("mid", "").trim().ifEmpty { null })
            }.getOrNull()
            if (opened == null) {
                // The envelope could not be opened on this device.
                out.add(Msg("", "text", null, null, null, mine, at, false, UNAVALIABLE,
                    o.optString("mid", "").trim().ifEmpty { null }))
                continue
            }
            out.add(opened)
        }
        return out
    }

    /** Banner text for a message we could not decrypt. */
    private const val UNAVALIABLE =
        "تعذّر عرض الرسالة ده."

    /**
     * Seal [bytes] with a fresh per-file key and upload the sealed blob.
     * Returns (token, fileKey) or an error.
     */
    fun uploadAttachment(ctx: Context, toPub: String, bytes: ByteArray): Pair<Pair<String, ByteArray>?, String?> {
        // Without an identity no file key is generated and nothing is uploaded.
        val id = identity(ctx) ?: return null to "مش قادر أأمّن الرسايل على الجهاز ده."
        val me = deviceId(ctx)
        // A fresh key per file means the uploaded blob is sealed separately; the key itself
        // travels only inside the message payload that send seals.
        val fileKey = AttCrypto.newKey()
        val sealed = AttCrypto.seal(bytes, fileKey)
        // The signature covers the hash of the sealed bytes, not the plaintext, tying the blob to
        // this device's signing key.
        val sig = id.sign(DmCrypto.sha256(sealed))
        val r = AttApi.uploadSealed(
            ctx, me, toPub, sealed, b64(sig)
        )
        // On every path exactly one side of the returned pair is non-null: the refs on success,
        // the error text otherwise.
        if (!r.ok) return null to DmErrors.show(r.json?.optString("error"), r.message)
        val tok = r.json?.optString("tok", "")?.trim().orEmpty()
        // A success reply without a token is still treated as failure, since the message would
        // have nothing to reference.
        if (tok.isEmpty()) return null to "حصلت مشكلة، جرّب تاني."
        return (tok to fileKey) to null
    }

    /** A chat message to send: text and/or an already-encoded attachment. */
    data class Outgoing(
        val text: String,
        val kind: String,
        val name: String?,
        val mime: String?,
        val bytes: ByteArray?,          // null = text-only send
    )

    /**
     * Encrypt and send a chat message to [toPub] (all of their devices + this
     * one). Handles optional file upload, seals the message content, and posts
     * it. Returns null on success or an Arabic error string (the caller shows
     * it).
     */
    fun send(
        ctx: Context, toPub: String, out: Outgoing,
    ): String? {
        /**
         * The upload runs before sealing because the payload must already carry the token and file
         * key.
         */
        var attTok: String? = null
        var attKey: ByteArray? = null
        if (out.bytes != null) {
            val up = uploadAttachment(ctx, toPub, out.bytes)
            val refs = up.first
            val err = up.second
            // If the error text is null too, a generic fixed message is returned instead.
            if (refs == null) return err ?: "حصلت مشكلة، جرّب تاني."
            attTok = refs.first
            attKey = refs.second
        }
        val payload = DmPayload(
            out.text,
            // An image/file-only row still gets a kind for the renderer.
            if (out.bytes != null) out.kind else "text",
            attTok, attKey, out.name, out.mime,
        )

        val env = sealFor(ctx, toPub, payload)
        if (env == null) {
            // No identity here or the peer has no registered device.
            return DmErrors.fallback("peer_not_ready")
        }
        /**
         * This device's id is sent with the envelope as the sender device; a null return below
         * means success.
         */
        val r = UsersApi.sendEnvelope(ctx, deviceId(ctx), toPub, env)
        if (!r.ok) return DmErrors.show(r.json?.optString("error"), r.message)
        return null
    }
}
