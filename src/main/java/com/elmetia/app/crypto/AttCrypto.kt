/*
 * Encrypts and decrypts one attachment under its own random 32-byte key, building and parsing a
 * blob made of the version byte, then the 12-byte nonce, then the DmCrypto.gcm output.
 */
package com.elmetia.app.crypto

/**
 * Per-item attachment encryption. A fresh one-time 32-byte key per attachment;
 * the sealed blob is version byte || 12-byte nonce || ciphertext+tag.
 */
object AttCrypto {

    const val VERSION = 1

    fun newKey(): ByteArray = DmCrypto.random(32)

    fun seal(plain: ByteArray, key: ByteArray): ByteArray {
        require(key.size == 32) { "bad key" }
        val nonce = DmCrypto.random(12)
        // The version byte is also bound as associated data, so open must pass the same byte back
        // for decryption to succeed.
        val aad = byteArrayOf(VERSION.toByte())
        val ct = DmCrypto.gcm(true, key, nonce, aad, plain)
        return byteArrayOf(VERSION.toByte()) + nonce + ct
    }

    fun open(blob: ByteArray, key: ByteArray): ByteArray {
        // version byte + nonce + 16-byte tag at minimum
        if (blob.size < 29) throw DmException("bad blob")
        if ((blob[0].toInt() and 0xff) != VERSION) throw DmException("unsupported blob version")
        val nonce = blob.copyOfRange(1, 13)
        val ctTag = blob.copyOfRange(13, blob.size)
        return DmCrypto.gcm(false, key, nonce, byteArrayOf(VERSION.toByte()), ctTag)
    }
}
