/*
 * Checks activation codes offline by hashing each code and looking the hash up in a fixed table,
 * and records granted packs and failed attempts in private SharedPreferences. tryCode is the entry
 * point: it enforces the cooldown, validates the code through packFor, and then either grants the
 * pack or counts a failure.
 */
package com.elmetia.app.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * On-device activation codes, verified offline:
 *
 * - Valid codes are shipped only as salted, deliberately slow (20,000-round)
 *   SHA-256 hashes.
 * - Repeated wrong guesses trigger an escalating cooldown.
 * - Codes are never stored in plaintext; only a granted pack id is persisted.
 */
object Activation {
    const val PACK_ALL = "all"

    /** The gift pack ids. */
    val GIFT_PACKS = listOf(
        "gift_colours", "gift_ornaments", "gift_sunrise", "gift_night", "gift_fonts",
    )

    /**
     * Failures up to this count cost nothing, and the cooldown starts from the next one.
     */
    private const val FREE_TRIES = 3
    // Hash of each valid code (see [hash]) mapped to the pack it grants.
    private val PACKS = mapOf(
        "9b1ec39ae1eae07355fb53925d35ce8aea371f16d958b1c2d728a31811f55f04" to PACK_ALL,
    )
    private const val SALT = "elmetia.activation.v1"
    private const val ROUNDS = 20_000

    /**
     * For example, "bnf-ab12 cd34" becomes "AB12CD34", and only one leading BNF is removed.
     */
    fun normalise(s: String): String =
        s.uppercase().filter { it.isLetterOrDigit() }.removePrefix("BNF")

    fun hash(code: String): String {
        val input = (SALT + normalise(code)).toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        var v = md.digest(input)
        // Each round hashes the previous digest followed by the salted input, so every code costs
        // 20,001 digests; changing SALT, ROUNDS or normalise stops every PACKS entry from
        // matching.
        repeat(ROUNDS) { md.reset(); md.update(v); md.update(input); v = md.digest() }
        return v.joinToString("") { "%02x".format(it) }
    }

    /** The pack a code grants, or null if it isn't valid. Pure + offline. */
    fun packFor(code: String): String? {
        // Length is measured after normalising, so short inputs are rejected before any hashing.
        if (normalise(code).length < 8) return null
        return PACKS[hash(code)]
    }

    private fun prefs(c: Context) = c.getSharedPreferences("activation", Context.MODE_PRIVATE)

    /** Remaining cooldown in ms (0 = free to try). */
    fun cooldownLeftMs(c: Context): Long = runCatching {
        val p = prefs(c)
        val fails = p.getInt("fails", 0)
        if (fails <= FREE_TRIES) 0L
        else (p.getLong("last_fail", 0) + waitFor(fails) - System.currentTimeMillis()).coerceAtLeast(0)
    }.getOrDefault(0)

    private fun noteFail(c: Context) = runCatching {
        val p = prefs(c); p.edit().putInt("fails", p.getInt("fails", 0) + 1)
            .putLong("last_fail", System.currentTimeMillis()).apply()
    }

    /** Try a code; grants its pack and returns true on success. */
    fun tryCode(c: Context, code: String): Boolean {
        // A call made during the cooldown neither checks the code nor counts as a failure.
        if (cooldownLeftMs(c) > 0) return false
        val pack = packFor(code)
        if (pack == null) { noteFail(c); return false }
        // Success resets the failure count to zero, which ends any cooldown.
        prefs(c).edit().putBoolean("pack_$pack", true).putInt("fails", 0).remove("last_fail").apply()
        return true
    }

    /** The pack ids (gift packs and "all") enabled on this device. */
    fun packs(c: Context): Set<String> = runCatching {
        (GIFT_PACKS + PACK_ALL).filter { has(c, it) }.toSet()
    }.getOrDefault(emptySet())

    /** Whether this exact pack is enabled on this device. */
    fun has(c: Context, pack: String): Boolean =
        runCatching { prefs(c).getBoolean("pack_$pack", false) }.getOrDefault(false)

    /** Clear all activation state. */
    fun clear(c: Context) = runCatching { prefs(c).edit().clear().apply() }.let { }

    private fun waitFor(fails: Int): Long = when {
        fails <= 5 -> 30_000L
        fails <= 8 -> 5 * 60_000L
        fails <= 12 -> 30 * 60_000L
        else -> 60 * 60_000L
    }
}
