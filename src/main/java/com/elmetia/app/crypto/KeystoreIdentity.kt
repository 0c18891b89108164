/*
 * Gives the device a long-lived identity made of two P-256 EC key pairs held in the Android
 * Keystore, one for key agreement and one for signing. Construction makes sure both aliases exist,
 * so later calls can read public keys from each alias's certificate and hand private-key handles
 * to EcKeys.
 */
package com.elmetia.app.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec

/**
 * Device identity whose private keys are generated in and kept by the
 * Android Keystore. Missing keys are generated on construction (via [ensure]);
 * freshly generated keys have nothing to do with any earlier identity.
 */
class KeystoreIdentity(context: Context) : Identity {
    private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    init {
        // Runs after ks is set, because property initialisers and init blocks run in declaration
        // order.
        ensure(KEX, KeyProperties.PURPOSE_AGREE_KEY)
        ensure(SIGN, KeyProperties.PURPOSE_SIGN)
    }

    private fun ensure(alias: String, purpose: Int) {
        // An existing alias is kept as it is, so the same keys survive across instances and app
        // restarts.
        if (ks.containsAlias(alias)) return
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        gen.initialize(
            KeyGenParameterSpec.Builder(alias, purpose)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        // Generating stores the pair under the alias, so the returned object is not needed here.
        gen.generateKeyPair()
    }

    private fun publicOf(alias: String): ByteArray =
        (ks.getCertificate(alias) ?: throw DmException("no key $alias")).publicKey.encoded

    private fun privateOf(alias: String): PrivateKey =
        ks.getKey(alias, null) as? PrivateKey ?: throw DmException("no private key $alias")

    override val kexPublic: ByteArray get() = publicOf(KEX)
    override val signPublic: ByteArray get() = publicOf(SIGN)

    override fun agree(peerKexPublic: ByteArray): ByteArray =
        EcKeys.agree(privateOf(KEX), peerKexPublic)

    override fun sign(data: ByteArray): ByteArray = EcKeys.sign(privateOf(SIGN), data)

    companion object {
        private const val KEX = "bnf_dm_kex_v1"
        private const val SIGN = "bnf_dm_sign_v1"
    }
}
