/*
 * Drives ClipPreview.toggle under Robolectric and records every key it reports to its callback in
 * heard. The media info provider gives each clip a 1000 ms duration with no preparation delay, so
 * any clip can start.
 */
package com.elmetia.app.remind

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ClipPreviewTest {
    private val c = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val heard = ArrayList<String?>()

    @Before
    fun media() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @Test
    fun iqamaPreviewTogglesAndSwitchesClips() {
        val p = ClipPreview(c) { heard += it }
        p.toggle("iqama_1")
        p.toggle("iqama_2")
        p.toggle("iqama_2")
        // Each toggle reports null before the new key starts, and toggling the key that is already
        // playing reports only null.
        assertEquals(listOf(null, "iqama_1", null, "iqama_2", null), heard)
    }

    @Test
    fun unknownClipPlaysNothing() {
        val p = ClipPreview(c) { heard += it }
        p.toggle("no_such_clip")
        assertEquals(listOf<String?>(null), heard)
    }
}
