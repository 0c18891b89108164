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

@RunWith(RobolectricTestRunner::class)
class OwnerGateTest {
    private val c = ApplicationProvider.getApplicationContext<Context>()
    private val alias = ComponentName(c.packageName, "${c.packageName}.OwnerPanelAlias")

    private fun startedFromPanelIcon(): Activity =
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_MAIN).setComponent(alias)).get()

    @Test
    fun withoutTheActivationThePanelIconStaysHiddenAndNothingArms() {
        OwnerGate.revealPanelIcon(c)
        OwnerGate.syncAlias(startedFromPanelIcon())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, c.packageManager.getComponentEnabledSetting(alias))
        assertFalse(OwnerGate.isArmed(c))
    }

    @Test
    fun behindTheActivationTheIconStaysAndStartingFromItArms() {
        // test code sets the granted state
        c.getSharedPreferences("activation", Context.MODE_PRIVATE).edit().putBoolean("pack_all", true).commit()
        OwnerGate.syncAlias(c)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, c.packageManager.getComponentEnabledSetting(alias))
        assertFalse(OwnerGate.isArmed(c))
        OwnerGate.syncAlias(startedFromPanelIcon())
        assertTrue(OwnerGate.isArmed(c))
    }
}
