package com.elmetia.app.crypto

/**
 * Raised for malformed input such as short blobs, bad base64 or unparseable payloads.
 */
class DmException(message: String) : Exception(message)
