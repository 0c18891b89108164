/*
 * Plain JUnit tests of DmCrypto and AttCrypto using freshly generated SoftwareIdentity keys. One
 * envelope is sealed by alice from device "a1" for three devices: hers and two of bob's. Each test
 * opens that envelope or an altered copy. The tests check that each listed device reads the same
 * text and sender, and that outsiders and changed envelopes fail. They also check that safety
 * numbers match from both sides, and that an attachment opens only with its key.
 */
package com.elmetia.app.crypto

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DmCryptoTest {
    private val alice = SoftwareIdentity.generate()
    private val bob = SoftwareIdentity.generate()
    private val bobTablet = SoftwareIdentity.generate()
    private val eve = SoftwareIdentity.generate()
    private val devices = listOf(
        DmCrypto.Device("a1", alice.kexPublic), DmCrypto.Device("b1", bob.kexPublic),
        DmCrypto.Device("b2", bobTablet.kexPublic))
    /**
     * Built per test instance, which JUnit 4 creates anew for each test, so no keys or envelope
     * are shared between tests.
     */
    private val env = DmCrypto.seal(DmPayload("سلام", at = 5).toJson(), alice, "a1", devices)

    @Test
    fun everyListedDeviceOpensTheSameMessageAndLearnsTheSender() {
        // The sender's own device "a1" is among the recipients, so alice reads her own message
        // too.
        for ((id, dev) in listOf(alice to "a1", bob to "b1", bobTablet to "b2")) {
            val o = DmCrypto.open(env, id, dev)
            assertEquals("سلام", o.payload.text)
            assertEquals("a1", o.senderDevice)
            assertArrayEquals(alice.kexPublic, o.senderKex)
        }
    }

    @Test
    fun othersAndTamperedEnvelopesFailToOpen() {
        // "e1" names no device in the envelope, so opening is refused with DmException itself.
        assertThrows(DmException::class.java) { DmCrypto.open(env, eve, "e1") }
        // Eve's key under one of Bob's device ids does not unwrap Bob's key.
        assertThrows(Exception::class.java) { DmCrypto.open(env, eve, "b1") }
        // A changed sender key no longer matches what the body was sealed with.
        val forged = JSONObject(env).put("sk", B64.encode(eve.kexPublic)).toString()
        assertThrows(Exception::class.java) { DmCrypto.open(forged, bob, "b1") }
        val j = JSONObject(env)
        // Adds 1 to the first byte of the sealed body "c"; opening the re-encoded copy must fail.
        val c = B64.decode(j.getString("c")).also { it[0] = (it[0] + 1).toByte() }
        assertThrows(Exception::class.java) { DmCrypto.open(j.put("c", B64.encode(c)).toString(), bob, "b1") }
        assertThrows(DmException::class.java) { DmCrypto.open("not an envelope", bob, "b1") }
    }

    @Test
    fun safetyNumberIsTheSameFromBothSidesAndChangesWithTheKeys() {
        val fromAlice = DmCrypto.safetyNumber(alice.kexPublic, bob.kexPublic)
        assertEquals(fromAlice, DmCrypto.safetyNumber(bob.kexPublic, alice.kexPublic))
        // The number is written as 12 space-separated groups.
        assertEquals(12, fromAlice.split(" ").size)
        assertNotEquals(fromAlice, DmCrypto.safetyNumber(alice.kexPublic, eve.kexPublic))
    }

    @Test
    fun attachmentOpensOnlyWithItsKey() {
        val key = AttCrypto.newKey()
        val blob = AttCrypto.seal(byteArrayOf(1, 2, 3), key)
        assertArrayEquals(byteArrayOf(1, 2, 3), AttCrypto.open(blob, key))
        assertThrows(Exception::class.java) { AttCrypto.open(blob, AttCrypto.newKey()) }
    }
}
