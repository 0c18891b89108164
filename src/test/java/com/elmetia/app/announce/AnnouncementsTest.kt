package com.elmetia.app.announce

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest {
    private val now = 1_800_000_000_000L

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
        val got = Announcements.parse(feed, now, 157)
        assertEquals(listOf("a", "g"), got.map { it.id })
        val a = got[0]
        assertEquals("notice", a.kind)
        assertEquals(1_900_000_000_000L, a.expiresAtMs)
        assertNull(a.link)
        val g = got[1]
        assertEquals("https://x.example/app.apk", g.link)
        assertNull(g.image)
        assertNull(g.sound)
        assertEquals("any", g.window)
        assertEquals(now + 400L * 86_400_000L, g.atMs)
        assertEquals(emptyList<Announcement>(), Announcements.parse("[]", now))
    }

    @Test
    fun atMostFiveOfTheFirstTwentyAreKept() {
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
        Announcements.saveCache(ctx, Announcements.inApp(all, now))
        assertEquals(listOf(all[1]), Announcements.cachedInApp(ctx, now))
        assertTrue(Announcements.cachedInApp(ctx, now + 2000).isEmpty())
    }
}
