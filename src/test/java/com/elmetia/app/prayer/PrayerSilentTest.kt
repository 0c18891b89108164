/*
 * Tests PrayerSilent's automatic ringer switch through Robolectric's AlarmManager,
 * NotificationManager and AudioManager shadows. onAdhan schedules a start alarm.
 * PrayerSilentStartReceiver then changes the ringer and schedules restore alarms, and
 * PrayerSilentRestoreReceiver ends the silent period. The receivers are called directly instead of
 * waiting for the alarms to go off.
 */
package com.elmetia.app.prayer

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerSilentTest {
    private val c = ApplicationProvider.getApplicationContext<Application>()
    private val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val audio = (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    /**
     * Lists the intents of scheduled alarms aimed at the given receiver class. These alarms are
     * only scheduled; none has gone off.
     */
    private fun fired(receiver: Class<*>) =
        shadowOf(am).scheduledAlarms.map { shadowOf(it.operation).savedIntent }.filter { it.component?.className == receiver.name }

    @Before
    fun grant() {
        SettingsStore(c).prayerSilentEnabled = true
        // Changing the ringer needs notification policy access, so it is granted in the shadow.
        // Each test also starts with the feature on and the ringer at normal.
        shadowOf((c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)).setNotificationPolicyAccessGranted(true)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    }

    @Test
    fun silentModeStartsAfterTheAdhanAndItsEndAlarmGivesTheRingerBack() {
        PrayerSilent.onAdhan(c, "العصر")
        val start = fired(PrayerSilentStartReceiver::class.java).single()
        PrayerSilentStartReceiver().onReceive(c, start)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        // The start receiver leaves two restore alarms. A single restore call with an empty Intent
        // is still enough to give the ringer back.
        assertEquals(2, fired(PrayerSilentRestoreReceiver::class.java).size)
        PrayerSilentRestoreReceiver().onReceive(c, Intent())
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertFalse(PrayerSilent.active(c))
    }

    @Test
    fun aRingerTheUserChangedMeanwhileIsLeftAsItIs() {
        // Mode 1 makes begin choose vibrate instead of silent, as the next assert shows.
        SettingsStore(c).prayerSilentMode = 1
        PrayerSilent.begin(c, "الظهر")
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        // Simulates the user changing the ringer during the silent period. Restore must then leave
        // that choice alone, yet still clear the active flag.
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        PrayerSilentRestoreReceiver().onReceive(c, Intent())
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertFalse(PrayerSilent.active(c))
    }
}
