/*
 * Tests how announcements are fetched, parsed and posted as notifications. The first test
 * publishes real messages through StubServer and follows them into notifications and a scheduled
 * alarm. The others feed JSON straight into AnnouncementWorker.check and Announcements.parse with
 * a fixed clock and window name, so expiry, window and version rules are checked without the
 * network.
 */
package com.elmetia.app.announce

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remind.VoiceWindows
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.app.ui.MainActivity
import com.elmetia.stub.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest {
    /**
     * A fixed current time in epoch milliseconds, passed in place of the real clock so expiry and
     * window decisions repeat on every run.
     */
    private val now = 1_800_000_000_000L

    @Test
    fun hourlyCheckPostsTheBoardHoldsTimedMessagesAndOpensTheLinkOrTheApp() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        StubServer.start()
        // Pairs with the server's code before publishing; the publishes below run under that
        // pairing.
        assertTrue(OwnerPublish.pair(ctx, StubServer.PAIR_CODE).ok)
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        // This time is in epoch seconds and lies four seconds ahead. The first check therefore
        // holds this message and schedules an alarm for it instead of posting it.
        val at = System.currentTimeMillis() / 1000 + 4
        assertTrue(OwnerPublish.publishMessage("تحديث", "نسخة جديدة", "https://x.example/app.apk", publicSend = true,
            kind = "update", imageJpeg = jpeg, idOverride = "update").ok)
        assertTrue(OwnerPublish.publishMessage("خبر", "نص", "https://x.example/news", publicSend = true, idOverride = "news").ok)
        assertTrue(OwnerPublish.publishMessage("لاحقًا", "نص", publicSend = true, atEpochSec = at, idOverride = "later").ok)

        // Two of the three messages post now, and the timed one waits. The second check returns 0
        // because both posted ids are already seen.
        assertEquals(2, AnnouncementWorker.check(ctx, AnnounceConfig.url))
        assertEquals(0, AnnouncementWorker.check(ctx, AnnounceConfig.url))
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        fun shown() = nm.allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        val update = shown()["تحديث"]!!
        // The update notification opens MainActivity, while the news one below carries its link as
        // the intent data.
        assertEquals(MainActivity::class.java.name, shadowOf(update.contentIntent).savedIntent.component?.className)
        // The JPEG sent with the update is stored under files/msgimg and named by the message id,
        // and it is attached as the big picture.
        assertTrue(File(ctx.filesDir, "msgimg/update.jpg").exists())
        assertNotNull(update.extras.get(Notification.EXTRA_PICTURE))
        assertEquals("https://x.example/news", shadowOf(shown()["خبر"]!!.contentIntent).savedIntent.dataString)

        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(at * 1000, alarm.triggerAtMs)
        // Sleeps in real time until 50 ms past the trigger, so the broadcast finds the message
        // due.
        Thread.sleep(at * 1000 - System.currentTimeMillis() + 50)
        ctx.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        // The broadcast's work finishes off the main thread. The loop polls up to 100 times, 50 ms
        // apart, idling the looper so posted results land, and leaves early once the title shows.
        repeat(100) { if (shown().containsKey("لاحقًا")) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(shown().containsKey("لاحقًا"))
    }

    @Test
    fun checkMarksStopsAndSilentKindsSeenHoldsOutOfWindowMessagesAndObeysTheSwitch() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val feed = """{"messages":[{"id":"s","title":"t","body":"b","stop":true},
            {"id":"e","title":"t","body":"b","window":"evening"},
            {"id":"p","title":"t","body":"b","kind":"pinned","expires":${now + 3_600_000}}]}"""
        // With the current window set to morning, s is a stop and p is a pinned kind, so both are
        // marked seen without posting. Message e waits for the evening window and only gets an
        // alarm, so the result is 0.
        assertEquals(0, AnnouncementWorker.check(ctx, null, feed, now, "morning"))
        assertEquals(setOf("s", "p"), ctx.getSharedPreferences("announcements", 0).getStringSet("seen", null))
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm for the held message falls within one second of the evening window's next
        // start.
        assertEquals(VoiceWindows.nextStart(ctx, "evening", now).toDouble(), alarm.triggerAtMs.toDouble(), 1000.0)
        // Id s is already in the seen set, so a copy without stop still posts nothing.
        assertEquals(0, AnnouncementWorker.check(ctx, null, """{"messages":[{"id":"s","title":"t","body":"b"}]}""", now))
        // In the evening window the held message e posts. With nothing left waiting, no alarm
        // stays scheduled.
        assertEquals(1, AnnouncementWorker.check(ctx, null, feed, now, "evening"))
        assertEquals(null, shadowOf(ctx.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        SettingsStore(ctx).announcementsEnabled = false
        // With the announcements switch off, even an unseen id posts nothing.
        assertEquals(0, AnnouncementWorker.check(ctx, null, """{"messages":[{"id":"x","title":"t","body":"b"}]}""", now))
    }

    @Test
    fun parseKeepsOnlyValidMessagesAndNormalisesThem() {
        val feed = """{"messages":[
            {"id":"a","title":"t","body":"b","kind":"Pinned","expires":1900000000,"link":"http://x.example/"},
            {"id":"b","title":"t","body":"b","kind":"pinned"},
            {"id":"c","title":"t","body":"b","kind":"update"},
            {"id":"d","title":" ","body":"b"},
            {"id":"e","title":"t","body":"b","minVersion":200},
            {"id":"f","title":"t","body":"b","expires":1700000000},
            {"id":"g","title":"t","body":"b","kind":"update","url":"https://x.example/app.apk",
             "image":"msgimg/../x.jpg","at":9999999999999,"sound":"Bad/Path","window":"night"}
        ]}"""
        // Of the seven messages, only a and g survive. Message b is pinned without expires, c is
        // an update without url, and d has a blank title. Message e needs minVersion 200, above
        // the 157 passed here. Message f expired at 1700000000 s, before now.
        val got = Announcements.parse(feed, now, 157)
        assertEquals(listOf("a", "g"), got.map { it.id })
        val a = got[0]
        // A kind of "Pinned" is not taken as pinned and becomes the default notice. The http link
        // is dropped, so link is null.
        assertEquals("notice", a.kind)
        // Expiry arrives in seconds and is kept in milliseconds: 1900000000 × 1000.
        assertEquals(1_900_000_000_000L, a.expiresAtMs)
        assertNull(a.link)
        val g = got[1]
        // An update's url becomes its link. An image path containing .. and the sound Bad/Path are
        // both dropped. The unknown window night falls back to any, and the far-off at is capped
        // at now plus 400 days.
        assertEquals("https://x.example/app.apk", g.link)
        assertNull(g.image)
        assertNull(g.sound)
        assertEquals("any", g.window)
        assertEquals(now + 400L * 86_400_000L, g.atMs)
        // A top-level array instead of an object yields an empty list rather than an exception.
        assertEquals(emptyList<Announcement>(), Announcements.parse("[]", now))
    }

    @Test
    fun atMostFiveOfTheFirstTwentyAreKept() {
        // Twenty-five valid messages still yield only m1 to m5, in feed order.
        val many = (1..25).joinToString(",") { """{"id":"m$it","title":"t","body":"b"}""" }
        assertEquals((1..5).map { "m$it" }, Announcements.parse("""{"messages":[$many]}""", now).map { it.id })
    }

    @Test
    fun theInAppCacheKeepsPinnedMessagesUntilTheyExpire() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val all = listOf(
            Announcement("n", "t", "b"),
            Announcement("p", "t", "b", null, now + 1000, kind = "pinned", image = "msgimg/p.jpg"),
        )
        // inApp drops the plain notice n. The cache then returns p only while the time is before
        // its expiry at now + 1000.
        Announcements.saveCache(ctx, Announcements.inApp(all, now))
        assertEquals(listOf(all[1]), Announcements.cachedInApp(ctx, now))
        assertTrue(Announcements.cachedInApp(ctx, now + 2000).isEmpty())
    }
}
