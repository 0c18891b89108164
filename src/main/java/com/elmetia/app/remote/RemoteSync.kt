/*
 * Fetches the signed content index and its packs, and installs them through RemoteStore.swap.
 * The index must verify against RemoteKeys.PUBLIC_B64 and carry a seq above the installed one;
 * each pack must match its size and sha256 and pass its type's validator. Any failure leaves the
 * installed content as it was and returns a short status; "applied" means new content is in place.
 */
package com.elmetia.app.remote

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object RemoteSync {
    /** Where index.json, index.sig and the pack files are published. */
    const val BASE = "https://example-dev.github.io/"

    @Synchronized
    fun sync(ctx: Context, appVersion: Int, force: Boolean = false, audioOnly: Boolean = false): String {
        val prefs = RemotePrefs(ctx)
        if (!prefs.enabled) return "disabled"
        if (!force && !audioOnly && System.currentTimeMillis() - prefs.lastFetch < 10 * 60_000L) return "recent"
        fun fail(why: String): String { prefs.lastError = why; return why }
        val t = HttpsTransport()
        val idx = t.get(BASE + "index.json", RemoteLimits.INDEX_MAX, if (force || audioOnly) null else prefs.etag)
            ?: return fail("network")
        prefs.lastFetch = System.currentTimeMillis()
        if (idx.code == 304) return "unchanged"
        val indexBytes = idx.body ?: return fail("http ${idx.code}")
        val sig = t.get(BASE + "index.sig", 4096)?.body ?: return fail("no signature")
        if (!verify(indexBytes, sig)) return fail("bad signature")
        val index = RemoteIndexParser.parse(indexBytes, appVersion) ?: return fail("bad index")
        if (index.seq < prefs.seq || (index.seq == prefs.seq && !audioOnly)) return fail("old index")

        val store = RemoteStore(ctx)
        val have = store.installed()
        val files = HashMap<String, ByteArray>()
        val meta = HashMap<String, Installed>()
        var partial = false
        for (p in index.packs) {
            val old = have[p.id]
            val bytes = if (old != null && old.sha256 == p.sha256) store.readPack(p.id)
                else if (audioOnly && p.type != "audio") null
                else t.get(BASE + p.file, p.size)?.body ?: return fail("pack ${p.id}: network")
            if (bytes == null) { partial = true; continue }
            if (!packOk(p, bytes, appVersion)) return fail("pack ${p.id}: rejected")
            files[p.file] = bytes
            meta[p.id] = Installed(p.id, p.type, p.version, p.sha256, p.file, p.label, p.use, p.fajr)
        }
        if (files.values.sumOf { it.size.toLong() } > RemoteLimits.CACHE_MAX) return fail("too large")
        if (!store.swap(files, meta, indexBytes, sig)) return fail("swap failed")
        if (!partial) {
            prefs.seq = index.seq
            prefs.etag = idx.etag
        }
        prefs.lastError = ""
        prefs.pendingApply = true
        return "applied"
    }

    /** index.sig is the base64 of an ECDSA P-256 / SHA-256 signature (DER) over index.json. */
    fun verify(index: ByteArray, sig: ByteArray): Boolean = try {
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(RemoteKeys.PUBLIC_B64, Base64.DEFAULT)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(index)
            verify(Base64.decode(String(sig, Charsets.US_ASCII).trim(), Base64.DEFAULT))
        }
    } catch (_: Throwable) {
        false
    }

    /** A downloaded pack: its declared size and sha256, then its type's validator. */
    fun packOk(p: PackRef, bytes: ByteArray, appVersion: Int): Boolean {
        if (bytes.size != p.size) return false
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (sha != p.sha256) return false
        if (p.type == "audio") return true
        val text = String(bytes, Charsets.UTF_8)
        return when (p.type) {
            "colours" -> RemoteValidators.colours(text) != null
            "backgrounds" -> RemoteValidators.backgrounds(text) != null
            "ornaments" -> RemoteValidators.ornaments(text) != null
            "radio" -> RemoteValidators.radio(text) != null
            "wallpapers" -> RemoteValidators.wallpapers(text) != null
            "adhkar" -> RemoteAdhkar.validate(text) != null
            "flags" -> RemoteFlags.parse(text) != null
            "notices" -> runCatching { RemoteValidators.notices(text, System.currentTimeMillis(), appVersion) }.isSuccess
            else -> false
        }
    }
}
