package com.elmetia.app.remote

/** A size-capped GET; null on any failure. */
interface RemoteTransport {
    fun get(url: String, maxBytes: Int, etag: String? = null): TransportResult?
}

/** Status, body (200 only) and ETag of one GET. */
class TransportResult(val code: Int, val body: ByteArray?, val etag: String?)
