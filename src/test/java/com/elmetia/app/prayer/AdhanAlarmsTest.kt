/*
 * Robolectric tests that drive the adhan flow in the simulated Android runtime. AdhanScheduler
 * registers alarms with AlarmManager. Each alarm is delivered by calling AdhanReceiver.onReceive
 * directly, with the same extras the scheduler puts on its intents. The receiver's notifications
 * and started services are then read back through the shadow NotificationManager and context.
 * Voice choices are written through SettingsStore before the alarm is delivered, and Robolectric
 * gives each test a fresh application, so alarms and notices do not carry over between tests.
 */
package com.elmetia.app.prayer

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AdhanAlarmsTest {
    private val c = ApplicationProvider.getApplicationContext<Application>()
    private val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val nm = (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Calls the receiver synchronously instead of waiting for a real alarm, so its effects can be
     * asserted on the next line. The kind defaults to the adhan itself, and test defaults to
     * false, meaning a real alarm.
     */
    private fun alarm(prayer: String, kind: String = AdhanScheduler.KIND_ADHAN, test: Boolean = false) =
        AdhanReceiver().onReceive(c, Intent(c, AdhanReceiver::class.java)
            .putExtra(AdhanScheduler.EXTRA_PRAYER, prayer).putExtra(AdhanScheduler.EXTRA_KIND, kind)
            .putExtra(AdhanScheduler.EXTRA_TEST, test))

    @Test
    fun scheduleAllSetsAdhanPrepareAndIqamaAlarmsAndSwitchingOffClearsThem() {
        val s = SettingsStore(c)
        s.adhanEnabled = true
        s.prayerAuto = false
        AdhanScheduler.scheduleAll(c)
        // Recovers the intent inside each scheduled PendingIntent through its shadow, so the
        // extras the scheduler set can be checked.
        val intents = shadowOf(am).scheduledAlarms.map { shadowOf(it.operation).savedIntent }
        val adhans = intents.filter { it.getStringExtra(AdhanScheduler.EXTRA_KIND) == AdhanScheduler.KIND_ADHAN }
        // containsAll rather than equality, so other adhan entries besides these four names are
        // allowed.
        assertTrue(adhans.map { it.getStringExtra(AdhanScheduler.EXTRA_PRAYER) }.containsAll(listOf("الفجر", "العصر", "المغرب", "العشاء")))
        assertTrue(intents.all { it.component?.className == AdhanReceiver::class.java.name })
        // Compared as sets, so every one of the three kinds must appear, and no other kind may.
        assertEquals(setOf(AdhanScheduler.KIND_ADHAN, AdhanScheduler.KIND_PREPARE, AdhanScheduler.KIND_IQAMA),
            intents.map { it.getStringExtra(AdhanScheduler.EXTRA_KIND) }.toSet())
        // Switching the setting off and rescheduling must cancel every alarm set above, not merely
        // skip adding new ones.
        s.adhanEnabled = false
        AdhanScheduler.scheduleAll(c)
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
    }

    @Test
    fun theAdhanAlarmPostsAFullScreenNoticeOncePerDayAndStartsThePlayService() {
        SettingsStore(c).setAdhanVoice("العصر", "extra_1")
        alarm("العصر")
        // single() fails if the alarm posted no notice or more than one.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(AdhanLooks.lineFor("العصر"), n.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.fullScreenIntent)
        assertEquals(AdhanPlayService::class.java.name, shadowOf(c).nextStartedService.component?.className)
        // Clearing the first notice means an empty list below can only come from the receiver
        // declining a second adhan for the same prayer.
        nm.cancelAll()
        alarm("العصر")
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun aTestAdhanDoesNotUseUpTheRealOne() {
        // An alarm marked as a test still posts its notice, but the real alarm that follows must
        // post one as well.
        alarm("الظهر", test = true)
        assertEquals(1, shadowOf(nm).allNotifications.size)
        nm.cancelAll()
        alarm("الظهر")
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun inACallTheAdhanOnlyVibratesAndNothingPlays() {
        SettingsStore(c).setAdhanVoice("المغرب", "extra_1")
        (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_CALL
        alarm("المغرب")
        // Only the channel id's prefix is checked.
        assertTrue(shadowOf(nm).allNotifications.single().channelId.startsWith("adhan_vibrate_v1"))
        // nextStartedService is null when no service start was requested, so the play service
        // stayed off.
        assertNull(shadowOf(c).nextStartedService)
    }

    @Test
    fun prepareAndIqamaAlarmsPostTheirOwnNotices() {
        alarm("العشاء", AdhanScheduler.KIND_PREPARE)
        alarm("العشاء", AdhanScheduler.KIND_IQAMA)
        val titles = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        // Compared as sets, so the order in which the two notices were posted does not matter. The
        // prepare title comes from AdhanLooks, while the iqama title is a fixed line.
        assertEquals(setOf(AdhanLooks.prepareLineFor("العشاء"), "قَدْ قَامَتِ الصَّلاَةُ"), titles.toSet())
    }

    @Test
    fun thePlayServicePlaysInTheForegroundUntilStopped() {
        // Gives every data source a length of 60 seconds, so the player can prepare and start
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        SettingsStore(c).setAdhanVoice("العصر", "extra_1")
        val start = Intent(c, AdhanPlayService::class.java)
            .putExtra(AdhanScheduler.EXTRA_PRAYER, "العصر").putExtra(AdhanScheduler.EXTRA_KIND, AdhanScheduler.KIND_ADHAN)
        // create followed by startCommand runs the service's lifecycle the way Android would after
        // a start request.
        val svc = Robolectric.buildService(AdhanPlayService::class.java, start).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        assertTrue(!shadowOf(svc).isStoppedBySelf)
        // The stop action is sent to the same instance, which must then stop itself.
        svc.onStartCommand(Intent(AdhanPlayService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }
}
