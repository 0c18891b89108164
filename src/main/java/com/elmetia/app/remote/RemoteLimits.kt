/*
 * Byte and count caps for remote content; for example, INDEX_MAX is 65,536 bytes and AUDIO_MAX is
 * 2,560,000.
 */
package com.elmetia.app.remote

object RemoteLimits {
    const val INDEX_MAX = 64 * 1024          // فهرس ≤ 64 كيلوبايت
    const val TEXT_PACK_MAX = 200 * 1024     // حزمة نصّية ≤ 200 كيلوبايت
    const val AUDIO_MAX = 2500 * 1024        // صوت ≤ 2500 كيلوبايت
    const val MAX_PACKS = 40
    const val CACHE_MAX = 20L * 1024 * 1024  // سقف قرص مشترك لكل الكاش (20MB)
}
