/*
 * Supplies the same identity operations as the keystore-backed version, but from two in-memory key
 * pairs, with agreement and signing delegated to EcKeys.
 */
package com.elmetia.app.crypto

import java.security.KeyPair

/** An [Identity] whose key pairs are held in software rather than in the Android Keystore. */
class SoftwareIdentity(private val kex: KeyPair, private val sign: KeyPair) : Identity {
    override val kexPublic: ByteArray get() = kex.public.encoded
    override val signPublic: ByteArray get() = sign.public.encoded
    override fun agree(peerKexPublic: ByteArray): ByteArray = EcKeys.agree(kex.private, peerKexPublic)
    override fun sign(data: ByteArray): ByteArray = EcKeys.sign(sign.private, data)

    companion object {
        // Each call makes two new, unrelated pairs, and nothing is persisted.
        fun generate(): SoftwareIdentity = SoftwareIdentity(EcKeys.newPair(), EcKeys.newPair())
    }
}
