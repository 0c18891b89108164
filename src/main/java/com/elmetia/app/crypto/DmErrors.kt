/*
 * Maps server error codes to fixed Arabic user messages: show normalises a code, checks first for
 * wording that means a wrong password, then uses the per-code table in fallback.
 */
package com.elmetia.app.crypto

/**
 * Server error codes. Callers match on the error code for behaviour and use
 * [fallback] when they need a safe Arabic string. The password is blamed only
 * when the error code says the password was wrong.
 */
object DmErrors {
    const val BAD_SIGNATURE = "bad_signature"
    const val UNKNOWN_DEVICE = "unknown_device"
    const val REVOKED_DEVICE = "revoked_device"
    const val DEVICE_LIMIT = "device_limit"
    const val PEER_NOT_READY = "peer_not_ready"
    const val NO_KEY = "no_key"
    const val FORBIDDEN = "forbidden"
    const val NOT_FOUND = "notfound"
    const val PASSWORD_REQUIRED = "password_required"

    /** Safe Arabic message per error code. */
    fun fallback(error: String?): String = when (error) {
        UNKNOWN_DEVICE, REVOKED_DEVICE -> "سجّل الدخول تاني عشان نكمّل."
        DEVICE_LIMIT -> "وصلت للحد الأقصى من الأجهزة."
        PEER_NOT_READY -> "صاحبك محتاج يحدّث التطبيق عشان توصله رسالتك."
        PASSWORD_REQUIRED -> "اكتب كلمة سر حسابك."
        else -> "حصلت مشكلة، جرّب تاني."
    }

    /**
     * User-facing message for a [error]/[serverMessage] pair. [serverMessage] is
     * never shown. Password is blamed only when the [error] code itself says the
     * password was wrong.
     */
    fun show(error: String?, serverMessage: String?): String {
        // Codes are trimmed and lowercased before matching, so " Unknown_Device " still maps to
        // the re-login message.
        val e = error?.trim()?.lowercase() ?: ""
        if (e.isEmpty()) return "حصلت مشكلة، جرّب تاني."
        // The test needs "password" together with wrong, bad or incorrect, so "password_required"
        // falls through to its own prompt while a code such as "wrong_password" blames the
        // password.
        if (e.contains("password") && (e.contains("wrong") || e.contains("bad") || e.contains("incorrect"))) {
            return "كلمة السر مش مظبوطة، جرّب تاني."
        }
        return fallback(e)
    }
}
