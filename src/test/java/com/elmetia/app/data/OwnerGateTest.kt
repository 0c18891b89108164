/*
 * Tests OwnerGate's hidden panel icon and its hold gesture. syncAlias enables or disables the
 * alias component according to the "pack_all" flag in the activation preferences. An activity
 * started through the alias arms the gate only when that flag is set. attachHold runs its callback
 * only after the finger has stayed down for the full duration.
 */
package com.elmetia.app.data

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OwnerGateTest {
    private val c = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The alias is named after the package; the enabled-state checks below read this component.
     */
    private val alias = ComponentName(c.packageName, "${c.packageName}.OwnerPanelAlias")

    private fun startedFromPanelIcon(): Activity =
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_MAIN).setComponent(alias)).get()

    @Test
    fun withoutTheActivationThePanelIconStaysHiddenAndNothingArms() {
        // Asking to reveal the icon without the activation still leaves it disabled after the
        // sync.
        OwnerGate.revealPanelIcon(c)
        OwnerGate.syncAlias(startedFromPanelIcon())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, c.packageManager.getComponentEnabledSetting(alias))
        assertFalse(OwnerGate.isArmed(c))
    }

    @Test
    fun behindTheActivationTheIconStaysAndStartingFromItArms() {
        // test code sets the granted state
        c.getSharedPreferences("activation", Context.MODE_PRIVATE).edit().putBoolean("pack_all", true).commit()
        // Syncing from a plain context shows the icon but does not arm the gate, as nothing
        // started from the icon.
        OwnerGate.syncAlias(c)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, c.packageManager.getComponentEnabledSetting(alias))
        assertFalse(OwnerGate.isArmed(c))
        OwnerGate.syncAlias(startedFromPanelIcon())
        assertTrue(OwnerGate.isArmed(c))
    }

    @Test
    fun aHoldFiresOnlyAfterTheFingerStaysDownTheWholeTime() {
        var held = 0
        val v = android.view.View(c)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(v)
        OwnerGate.attachHold(v, 1000) { held++ }
        // Sends a touch at (0,0) with the given action straight to the view.
        fun touch(action: Int) = v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // The first press is released at once, so the 600 ms that follow fire nothing.
        touch(android.view.MotionEvent.ACTION_DOWN); touch(android.view.MotionEvent.ACTION_UP)
        looper.idleFor(java.time.Duration.ofMillis(600))
        touch(android.view.MotionEvent.ACTION_DOWN)
        looper.idleFor(java.time.Duration.ofMillis(600))
        assertEquals(0, held)
        // The second press has now lasted 600 + 500 = 1100 ms, past the 1000 ms hold, so the
        // callback runs exactly once.
        looper.idleFor(java.time.Duration.ofMillis(500))
        assertEquals(1, held)
    }
}
