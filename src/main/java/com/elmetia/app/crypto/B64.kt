/*
 * Converts bytes to and from padded base64 text using one shared alphabet string, where a
 * character's index in that string is its 6-bit value.
 */
package com.elmetia.app.crypto

import java.io.ByteArrayOutputStream

/**
 * Tiny pure-Kotlin base64 (RFC 4648, standard alphabet, padded output).
 */
object B64 {
    private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun encode(data: ByteArray): String {
        val out = StringBuilder(((data.size + 2) / 3) * 4)
        var i = 0
        // Each full group of three bytes packs into a 24-bit integer read as four 6-bit indices;
        // for example 0x4D 0x61 0x6E gives indices 19, 22, 5 and 46, which is the text "TWFu".
        while (i + 2 < data.size) {
            val n = ((data[i].toInt() and 0xff) shl 16) or
                ((data[i + 1].toInt() and 0xff) shl 8) or (data[i + 2].toInt() and 0xff)
            out.append(CHARS[(n ushr 18) and 63])
            out.append(CHARS[(n ushr 12) and 63])
            out.append(CHARS[(n ushr 6) and 63])
            out.append(CHARS[n and 63])
            i += 3
        }
        // A trailing one or two bytes are zero-filled on the right and produce two or three
        // characters followed by "==" or "=", so the output length is always a multiple of four.
        val rem = data.size - i
        if (rem == 1) {
            val n = (data[i].toInt() and 0xff) shl 16
            out.append(CHARS[(n ushr 18) and 63]).append(CHARS[(n ushr 12) and 63]).append("==")
        } else if (rem == 2) {
            val n = ((data[i].toInt() and 0xff) shl 16) or ((data[i + 1].toInt() and 0xff) shl 8)
            out.append(CHARS[(n ushr 18) and 63]).append(CHARS[(n ushr 12) and 63])
                .append(CHARS[(n ushr 6) and 63]).append('=')
        }
        return out.toString()
    }

    fun decode(text: String): ByteArray {
        // Only newlines, carriage returns and spaces are stripped, so any other character outside
        // the alphabet throws DmException.
        val t = text.filterNot { it == '\n' || it == '\r' || it == ' ' }
        val out = ByteArrayOutputStream(t.length * 3 / 4 + 3)
        var buffer = 0
        var bits = 0
        for (c in t) {
            if (c == '=') break
            val v = CHARS.indexOf(c)
            if (v < 0) throw DmException("bad base64")
            buffer = (buffer shl 6) or v
            bits += 6
            // Bits arrive six at a time and a byte is written whenever eight are available; older
            // high bits shift out of the Int harmlessly because only the low bits are read, and
            // leftover bits under eight are dropped.
            if (bits >= 8) {
                bits -= 8
                out.write((buffer ushr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }
}
