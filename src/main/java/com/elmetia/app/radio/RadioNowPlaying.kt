/*
 * Reads the current "now playing" title from the ICY metadata inside a radio stream and turns
 * "Reciter - Surah" titles into Arabic display text. The title function opens an HTTP connection
 * that asks for metadata. It skips metaInt audio bytes, reads one length byte, then reads that
 * many 16-byte units and extracts the StreamTitle value. The pretty function then maps a known
 * English reciter name to its Arabic form. Any failure in title gives null.
 */
package com.elmetia.app.radio

import com.elmetia.app.util.Servers
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * يجلب "الآن يُبث" من بيانات الواصف ICY الواردة داخل تيار الراديو نفسه.
 */
object RadioNowPlaying {
    // تُطابَق المفاتيح الإنكليزية دون اعتبار لحالة الأحرف، ثم تُعرض القيمة العربية فقط.
    private val reciters = listOf(
        "Mahmmoud Khalil Al-Husary" to "محمود خليل الحصري",
        "Mahmoud Khalil Al-Husary" to "محمود خليل الحصري",
        "Abdulbasit Abdulsamad" to "عبد الباسط عبد الصمد",
        "Abdul Basit" to "عبد الباسط عبد الصمد",
        "Mohammed Siddiq Al-Minshawi" to "محمد صديق المنشاوي",
        "Al-Minshawi" to "المنشاوي",
        "Maher" to "ماهر المعيقلي",
        "Alafasy" to "مشاري العفاسي",
        "Sudais" to "عبد الرحمن السديس",
        "Shatri" to "أبو بكر الشاطري",
        "Ghamdi" to "سعد الغامدي",
    )

    private fun arabicReciter(raw: String): String {
        for ((key, arabic) in reciters) {
            // The first match in list order wins, so full names come before shorter keys such as
            // "Al-Minshawi"; for example, "Mohammed Siddiq Al-Minshawi" matches the full entry
            // first.
            if (raw.contains(key, ignoreCase = true)) return arabic
        }
        return raw
    }

    /**
     * "Sheikh Name - Surah Name" => "Surah — Reciter"
     * وإن لم يُعرف القارئ تُعرض القيمة الأصلية دون تخمين.
     */
    fun pretty(title: String): String {
        val t = title.trim()
        // A limit of 2 keeps any later " - " inside the surah part; for example, "Maher -
        // Al-Fatiha" becomes "Al-Fatiha — ماهر المعيقلي".
        val parts = t.split(" - ", limit = 2)
        return if (parts.size == 2) {
            val reciter = arabicReciter(parts[0].trim())
            "${parts[1].trim()} — $reciter"
        } else {
            arabicReciter(t)
        }
    }

    /**
     * يقرأ عنوان "الآن يُبث" (StreamTitle) من مجرى ICY. يعيد null عند أي فشل بدل الانهيار،
     * أو إن لم ترسل المحطة بيانات ICY.
     */
    fun title(url: String, timeoutMs: Int = 6000): String? {
        return try {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(Servers.url(url)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = timeoutMs; readTimeout = timeoutMs
                    instanceFollowRedirects = true
                    setRequestProperty("Icy-MetaData", "1")
                    setRequestProperty("User-Agent", "Elmetia/1.0")
                }
                conn.connect()
                if (conn.responseCode != 200) return null
                // The server sends this many audio bytes between metadata blocks, so without this
                // header the position of the metadata is unknown.
                val metaInt = conn.getHeaderField("icy-metaint")?.trim()?.toIntOrNull() ?: return null
                if (metaInt <= 0 || metaInt > 65536) return null

                val input = conn.inputStream
                // skip الصوت حتى بداية كتلة البيانات الأولى
                if (skipFully(input, metaInt) < metaInt) return null
                val lenByte = input.read()
                if (lenByte <= 0) return null // لا توجد بيانات في هذه الكتلة
                // The length byte counts 16-byte units, so a byte of 2 means 32 bytes of text, and
                // the largest block is 255 × 16 = 4080 bytes.
                val metaLen = lenByte * 16
                if (metaLen == 0) return null
                val buf = ByteArray(metaLen)
                var off = 0
                while (off < metaLen) {
                    val r = input.read(buf, off, metaLen - off)
                    // If the stream ends early, the bytes read so far are kept, and only the first
                    // off bytes are decoded below.
                    if (r <= 0) break
                    off += r
                }
                val meta = String(buf, 0, off, Charsets.UTF_8)
                val marker = "StreamTitle="
                val i = meta.indexOf(marker)
                if (i < 0) return null
                val rest = meta.substring(i + marker.length)
                // A quoted value ends at the matching quote; for example, "StreamTitle='A - B';"
                // gives "A - B".
                val value = if (rest.firstOrNull() == '\'' || rest.firstOrNull() == '"') {
                    val q = rest.first()
                    rest.substringAfter(q).substringBefore(q)
                } else {
                    rest.substringBefore(';')
                }.trim()
                value.ifBlank { null }
            } finally {
                try { conn?.disconnect() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) { null }
    }

    /**
     * Returns the number of bytes actually skipped, which is less than amount when the stream ends
     * early.
     */
    private fun skipFully(input: InputStream, amount: Int): Int {
        var remaining = amount
        val tmp = ByteArray(8192)
        while (remaining > 0) {
            val n = input.read(tmp, 0, minOf(tmp.size, remaining))
            if (n <= 0) break
            remaining -= n
        }
        return amount - remaining
    }
}
