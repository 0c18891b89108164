/*
 * Gives growing delays between reconnect attempts: 1, 2, 4 and 8 seconds, then 10 seconds from
 * attempt 4 on.
 */
package com.elmetia.app.radio

/** سياسة إعادة محاولة بسيطة: انتظار متزايد حتى حد أقصى قدره 10 ثوانٍ. */
object RadioRetryPolicy {
    /** مهلة الانتظار للمحاولة رقم attempt. */
    fun delayMs(attempt: Int): Long = when {
        attempt <= 0 -> 1_000L
        attempt == 1 -> 2_000L
        attempt == 2 -> 4_000L
        attempt == 3 -> 8_000L
        else -> 10_000L
    }

}
