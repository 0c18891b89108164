/*
 * Robolectric tests of Activation code handling, with its state kept in the app's preferences. The
 * first three wrong codes leave no cooldown, the fourth starts one, and no pack is granted by any
 * of them. normalise drops the "bnf-" prefix and spaces and uppercases the rest.
 */
package com.elmetia.app.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val c = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun wrongCodesAreRefusedAndStartTheCooldownAfterTheFreeTries() {
        // Three free tries: each wrong code is refused and the cooldown stays at 0.
        repeat(3) {
            assertFalse(Activation.tryCode(c, "WRONG-CODE-$it"))
            assertEquals(0L, Activation.cooldownLeftMs(c))
        }
        assertFalse(Activation.tryCode(c, "WRONG-CODE-4"))
        assertTrue(Activation.cooldownLeftMs(c) > 0)
        assertTrue(Activation.packs(c).isEmpty())
    }

    @Test
    fun shortCodesAreRejectedBeforeHashing() {
        // A code too short to be valid yields null; normalise turns "bnf-ab12 cd34" into
        // "AB12CD34".
        assertEquals(null, Activation.packFor("bnf-ab12"))
        assertEquals("AB12CD34", Activation.normalise("bnf-ab12 cd34"))
    }
}
