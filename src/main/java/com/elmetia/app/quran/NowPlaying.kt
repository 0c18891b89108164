/*
 * Records the surah and ayah now being recited as volatile process-wide values, which become zeros
 * when cleared.
 */
package com.elmetia.app.quran

/**
 * Shared, process-lifetime record of which ayah is being recited right now:
 * its surah id and ayah number, or zeros when nothing is playing.
 */
object NowPlaying {
    @Volatile var surah: Int = 0
        private set
    @Volatile var ayah: Int = 0
        private set

    fun set(surahId: Int, ayahNumber: Int) { surah = surahId; ayah = ayahNumber }
    fun clear() { surah = 0; ayah = 0 }
}
