/*
 * Serialises one direct-message body to UTF-8 JSON with short keys and parses it back, carrying
 * optional attachment fields whose key travels as base64 through B64.
 */
package com.elmetia.app.crypto

import org.json.JSONObject

/**
 * The plaintext carried inside an encrypted 1:1 envelope. Wire shape:
 * `{t,k,tok?,ak?,an?,am?,at}` where `ak` is a base64 one-time attachment key
 * (see [AttCrypto]).
 */
data class DmPayload(
    val text: String,
    val kind: String = KIND_TEXT,
    val attTok: String? = null,
    val attKey: ByteArray? = null,
    val attName: String? = null,
    val attMime: String? = null,
    val at: Long = System.currentTimeMillis()
) {
    companion object {
        const val KIND_TEXT = "text"
        const val KIND_AUDIO = "audio"
        const val KIND_IMAGE = "image"
        const val KIND_FILE = "file"

        /**
         * Missing or blank optional fields become null, a blank kind becomes text, and a missing
         * timestamp becomes 0 rather than the current time; invalid JSON is rethrown as
         * DmException.
         */
        fun fromJson(raw: ByteArray): DmPayload {
            val j = try {
                JSONObject(String(raw, Charsets.UTF_8))
            } catch (e: Throwable) {
                throw DmException("bad payload")
            }
            return DmPayload(
                text = j.optString("t", ""),
                kind = j.optString("k", KIND_TEXT).ifBlank { KIND_TEXT },
                attTok = j.optString("tok", "").ifBlank { null },
                attKey = j.optString("ak", "").ifBlank { null }?.let { B64.decode(it) },
                attName = j.optString("an", "").ifBlank { null },
                attMime = j.optString("am", "").ifBlank { null },
                at = j.optLong("at", 0L)
            )
        }
    }

    fun toJson(): ByteArray {
        val j = JSONObject()
            .put("t", text)
            .put("k", kind)
            .put("at", at)
        // Null attachment fields are left out entirely, so a text-only message encodes as just t,
        // k and at.
        attTok?.let { j.put("tok", it) }
        attKey?.let { j.put("ak", B64.encode(it)) }
        attName?.let { j.put("an", it) }
        attMime?.let { j.put("am", it) }
        return j.toString().toByteArray(Charsets.UTF_8)
    }
}
