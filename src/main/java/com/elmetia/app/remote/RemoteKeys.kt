/*
 * Holds the encoded public key that checks remote content signatures, as a single constant.
 */
package com.elmetia.app.remote

/**
 * المفتاح العامّ للتحقّق من التوقيع (base64 DER SPKI P-256). نشره آمن: لا يمنح القدرة على التوقيع.
 */
object RemoteKeys {
    const val PUBLIC_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEPsmTngfWr3XBhwiyHCwF8jaIvkp8Zzgesx4InePH3UJfbV9x81FvJmmdY+a28IpsF9yXGpSpO5Apr0VIU1nqHg=="
}
