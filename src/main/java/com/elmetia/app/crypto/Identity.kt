package com.elmetia.app.crypto

/**
 * A device identity: a signing key plus a key-agreement key.
 * Publics are exported as DER (X.509 SubjectPublicKeyInfo).
 */
interface Identity {
    /** DER SubjectPublicKeyInfo of the key-agreement public key. */
    val kexPublic: ByteArray

    /** DER SubjectPublicKeyInfo of the signing public key. */
    val signPublic: ByteArray

    /** Shared secret with a peer's key-agreement public key (DER). */
    fun agree(peerKexPublic: ByteArray): ByteArray

    /** Signs [data]. */
    fun sign(data: ByteArray): ByteArray
}
