/*
 * Exercises PrayerTimesActivity through its binding b. open() first turns automatic location off
 * in SettingsStore, so the table uses the chosen country and city. rows() rebinds each child of
 * the times container as a prayer row. Tests change spinners or tap controls and run the main
 * looper so the selection callbacks fire. They then compare the shown times with the values saved
 * through the shared store.
 */
package com.elmetia.app.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.ItemPrayerRowBinding
import com.elmetia.app.prayer.AdhanScheduler
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrayerTimesActivityTest {
    private val c = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Tests set values through s before open() and read the screen's choices back through it.
     */
    private val s = SettingsStore(c)

    private fun open(): PrayerTimesActivity {
        s.prayerAuto = false
        return Robolectric.buildActivity(PrayerTimesActivity::class.java).setup().get()
    }

    private fun rows(a: PrayerTimesActivity) = (0 until a.b.timesContainer.childCount)
        .map { ItemPrayerRowBinding.bind(a.b.timesContainer.getChildAt(it)) }

    @Test
    fun changingCountryCityAndMethodShowsOtherTimesWithDaysAndCountdown() {
        val a = open()
        val cairo = rows(a).map { it.prayerTime.text.toString() }
        // Six rows are expected, and each spinner change below must alter at least one shown time.
        assertEquals(6, cairo.size)
        assertTrue(a.b.txtNext.text.contains("بعد"))
        // Spinner callbacks are posted, so the looper is idled before anything is read; index 1 is
        // then saved as prayerCountry 1.
        a.b.spinnerCountry.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, s.prayerCountry)
        val mecca = rows(a).map { it.prayerTime.text.toString() }
        assertNotEquals(cairo, mecca)
        a.b.spinnerCity.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        val city = rows(a).map { it.prayerTime.text.toString() }
        assertNotEquals(mecca, city)
        // Method index 7 is expected to save the override name KARACHI.
        a.b.spinnerMethod.setSelection(7)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("KARACHI", s.prayerMethodOverride)
        assertNotEquals(city, rows(a).map { it.prayerTime.text.toString() })
        // btnDayNext moves the table forward one day, and the title then carries the next-day
        // prefix.
        a.b.btnDayNext.performClick()
        assertTrue(a.b.txtDayTitle.text.startsWith("غدًا"))
    }

    @Test
    fun theDayTableShowsEachNameBesideItsTime() {
        val a = open()
        shadowOf(Looper.getMainLooper()).idle()
        // A width greater than zero shows each name was laid out beside its time, not just given
        // text.
        assertTrue(rows(a).all { it.prayerName.width > 0 && it.prayerName.text.isNotEmpty() })
    }

    @Test
    fun aPrayersSheetTurnsItsAdhanOffAndDimsItsBell() {
        s.adhanEnabled = true
        val a = open()
        // Tapping a row opens a dialog; the adhan switch is found in that dialog's window by its
        // label and toggled.
        val asr = rows(a).first { it.prayerName.text == "العصر" }
        asr.root.performClick()
        val found = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, "الأذان", View.FIND_VIEWS_WITH_TEXT)
        found.filterIsInstance<MaterialSwitch>().first { it.text == "الأذان" }.performClick()
        assertTrue("العصر" !in s.adhanPrayers)
        // Turning the switch off removes the prayer from adhanPrayers and dims that row's bell to
        // alpha 0.25.
        assertEquals(0.25f, rows(a).first { it.prayerName.text == "العصر" }.prayerBell.alpha)
    }

    @Test
    fun theTestButtonSetsAnAdhanInAMinute() {
        val a = open()
        a.b.btnTestAdhan.performClick()
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The test alarm is picked out by the EXTRA_TEST flag on its pending intent's saved
        // intent.
        assertTrue(shadowOf(am).scheduledAlarms.any {
            shadowOf(it.operation).savedIntent.getBooleanExtra(AdhanScheduler.EXTRA_TEST, false)
        })
    }

    @Test
    fun automaticLocationTakesTheDevicesLastFix() {
        // Permission and a last network fix at 24.47, 39.61 are planted before open(), so
        // btnGpsTop finds a fix at once.
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 24.47; longitude = 39.61; time = System.currentTimeMillis()
        })
        val a = open()
        a.b.btnGpsTop.performClick()
        assertTrue(s.prayerAuto && s.prayerAutoHas)
        // The stored latitude must match the fix to within 1e-6.
        assertEquals(24.47, s.prayerAutoLat, 1e-6)
        assertTrue(a.b.txtDayTitle.text.contains("تلقائي"))
    }
}
