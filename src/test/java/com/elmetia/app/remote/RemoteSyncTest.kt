/*
 * Checks that remote content sync refuses an index signed with a freshly generated EC key and
 * reports a missing signature, both against StubServer. It then drives RemoteIndexParser and
 * RemoteSync.packOk directly with hand-built JSON and matching SHA-256 hex digests for app version
 * 157.
 */
package com.elmetia.app.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elmetia.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class RemoteSyncTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun startSyncsInTheBackgroundAndRefusesAnIndexWhoseSignatureDoesNotVerify() {
        StubServer.start()
        val index = """{"v":1,"seq":5,"packs":[]}""".toByteArray()
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(other.private); update(index); sign() }
        StubServer.files["index.json"] = index
        StubServer.files["index.sig"] = Base64.getEncoder().encode(sig)
        // start returns at once and syncs in the background, so lastError is polled every 50 ms,
        // up to 100 times, until it is non-empty.
        RemoteContent.start(ctx, 157)
        repeat(100) { if (RemotePrefs(ctx).lastError.isEmpty()) Thread.sleep(50) }
        assertEquals("bad signature", RemotePrefs(ctx).lastError)
        // The refused index claimed seq 5, yet the stored seq stays 0 and nothing is installed.
        assertEquals(0L, RemotePrefs(ctx).seq)
        assertTrue(RemoteStore(ctx).installed().isEmpty())
        StubServer.files.remove("index.sig")
        // With index.sig removed, a forced sync returns its error text directly.
        assertEquals("no signature", RemoteSync.sync(ctx, 157, force = true))
    }

    @Test
    fun indexParseSizeAndPackHashChecks() {
        // An index one byte over INDEX_MAX gives null, and so does format v 2.
        assertNull(RemoteIndexParser.parse(ByteArray(RemoteLimits.INDEX_MAX + 1) { ' '.code.toByte() }, 157))
        assertNull(RemoteIndexParser.parse("""{"v":2,"seq":1,"packs":[]}""".toByteArray(), 157))
        val flags = """{"v":1,"hide":["radio"]}""".toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(flags).joinToString("") { "%02x".format(it) }
        val index = """{"v":1,"seq":3,"packs":[
            {"id":"f","type":"flags","file":"f.json","sha256":"$sha","size":${flags.size},"version":1},
            {"id":"late","type":"flags","file":"l.json","sha256":"$sha","size":1,"version":1,"minApp":999},
            {"id":"song","type":"audio","file":"s.json","sha256":"$sha","size":1,"version":1}]}"""
        val parsed = RemoteIndexParser.parse(index.toByteArray(), 157)!!
        // Only f remains: late requires minApp 999, above 157, and the audio pack song is left out
        // as well.
        assertEquals(listOf("f"), parsed.packs.map { it.id })
        val p = parsed.packs[0]
        assertTrue(RemoteSync.packOk(p, flags, 157))
        // packOk must reject a body one byte short and a body with one byte changed. It must also
        // reject a body whose digest and size match but whose hide is a string instead of an
        // array.
        assertFalse(RemoteSync.packOk(p, flags.copyOf(flags.size - 1), 157))
        val tampered = flags.clone().also { it[it.size - 3] = 'x'.code.toByte() }
        assertFalse(RemoteSync.packOk(p, tampered, 157))
        val invalid = """{"v":1,"hide":"radio"}""".toByteArray()
        val invalidSha = MessageDigest.getInstance("SHA-256").digest(invalid).joinToString("") { "%02x".format(it) }
        assertFalse(RemoteSync.packOk(p.copy(sha256 = invalidSha, size = invalid.size), invalid, 157))
    }
}
