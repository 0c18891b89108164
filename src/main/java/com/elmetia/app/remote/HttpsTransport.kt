/*
 * Fetches an HTTPS resource for RemoteTransport and returns the status, body and ETag in a
 * TransportResult, or null on any failure. get rejects non-https URLs and sends If-None-Match when
 * an ETag is given. It maps 304 to a result that echoes the caller's ETag, 200 to a capped read,
 * and any other code to a result with no body. readCapped streams the body in 8 KiB chunks and
 * gives up once the total passes maxBytes, so the cap holds even when Content-Length is missing or
 * too low.
 */
package com.elmetia.app.remote

import com.elmetia.app.util.Servers
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** HTTPS GET over HttpURLConnection, size-capped + ETag-aware. */
class HttpsTransport : RemoteTransport {
    override fun get(url: String, maxBytes: Int, etag: String?): TransportResult? {
        return try {
            if (!url.startsWith("https://")) return null
            val c = (URL(Servers.url(url)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                instanceFollowRedirects = true
                if (etag != null) setRequestProperty("If-None-Match", etag)
            }
            try {
                when (val code = c.responseCode) {
                    304 -> TransportResult(304, null, etag)          // not modified
                    200 -> {
                        // Reject before reading an oversized body.
                        val declared = c.contentLengthLong
                        // An unknown length is reported as -1, which never exceeds the cap, so in
                        // that case only the streaming check in readCapped limits the size.
                        if (declared > maxBytes) null
                        else readCapped(c, maxBytes)
                    }
                    else -> TransportResult(code, null, null)
                }
            } finally {
                runCatching { c.disconnect() }
            }
        } catch (t: Throwable) {
            null
        }
    }

    private fun readCapped(c: HttpURLConnection, maxBytes: Int): TransportResult? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        c.inputStream.use { input ->
            while (true) {
                val n = input.read(buf); if (n < 0) break
                out.write(buf, 0, n)
                // The check runs after each chunk is written, so up to one extra buffer of 8 KiB
                // may be held before the read is abandoned.
                if (out.size() > maxBytes) return null   // exceeded cap — abort
            }
        }
        return TransportResult(200, out.toByteArray(), c.getHeaderField("ETag"))
    }
}
