/*
 * Tests VoiceClips.pick on a small pool built by clip(), which reuses the key for several Clip
 * fields and defaults to a short clip in VoiceWindows.ANY.
 */
package com.elmetia.app.remind

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VoiceClipsTest {
    private fun clip(key: String, kind: String, long: Boolean = false, window: String = VoiceWindows.ANY) =
        VoiceClips.Clip(key, key, kind, key, long = long, window = window)

    @Test
    fun pickKeepsToTheKindsTheWindowAndTheLengthAndAvoidsRecentKeys() {
        val pool = listOf(clip("s1", "salawat"), clip("s2", "salawat"), clip("h1", "hamd"),
            clip("long", "salawat", long = true), clip("eve", "salawat", window = VoiceWindows.EVENING))
        repeat(20) {
            // s1 is recent, h1 is the wrong kind, long is excluded and eve belongs to the evening,
            // so s2 is the only candidate; 20 repeats catch any random choice.
            assertEquals("s2", VoiceClips.pick(setOf("salawat"), false, listOf("s1"), pool, VoiceWindows.MORNING)?.key)
        }
        assertEquals("long", VoiceClips.pick(setOf("salawat"), true, emptyList(), pool, VoiceWindows.MORNING)?.key)
        assertEquals("h1", VoiceClips.pick(setOf("hamd"), true, listOf("h1"), pool)?.key)
        val evening = (1..40).mapNotNull { VoiceClips.pick(setOf("salawat"), false, listOf("s1", "s2"), pool, VoiceWindows.EVENING)?.key }.toSet()
        assertEquals(setOf("eve"), evening)
        assertNull(VoiceClips.pick(emptySet(), false, emptyList(), pool))
    }
}
