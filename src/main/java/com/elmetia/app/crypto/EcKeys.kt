/*
 * Wraps the standard Java security APIs for P-256: it generates key pairs, rebuilds peer public
 * keys from X.509 DER bytes, derives ECDH shared secrets, and makes and checks SHA256withECDSA
 * signatures, with every public key passed in as DER.
 */
package com.elmetia.app.crypto

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

/**
 * Raw P-256 (secp256r1) ECDH + ECDSA over X.509 SubjectPublicKeyInfo (DER)
 * encodings.
 */
object EcKeys {

    const val CURVE = "secp256r1"

    fun newPair(): KeyPair {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec(CURVE))
        return kpg.generateKeyPair()
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo bytes, such as PublicKey.getEncoded returns; other input
     * makes KeyFactory throw.
     */
    fun publicFrom(der: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))

    /** ECDH: derive the shared secret with the peer's DER public key. */
    fun agree(priv: PrivateKey, peerPubDer: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH").apply {
            init(priv)
            doPhase(publicFrom(peerPubDer), true)
        }
        // Returns the raw ECDH secret, 32 bytes on this curve, with no hashing or key derivation
        // applied here.
        return ka.generateSecret()
    }

    /** ECDSA SHA-256 over [data], DER-encoded signature. */
    fun sign(priv: PrivateKey, data: ByteArray): ByteArray {
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(priv)
        s.update(data)
        return s.sign()
    }

    /**
     * Any failure, including a malformed key or signature, yields false instead of throwing.
     */
    fun verify(pubDer: ByteArray, data: ByteArray, sig: ByteArray): Boolean = try {
        val v = Signature.getInstance("SHA256withECDSA")
        v.initVerify(publicFrom(pubDer))
        v.update(data)
        v.verify(sig)
    } catch (_: Throwable) {
        false
    }
}
