/*
 * Robolectric tests for the Quran screens. They cover QuranActivity's surah list and player,
 * MushafActivity's reader, QuranAudio's clip list and QuranStore's bundled text. Playback is
 * watched through ShadowMediaPlayer: media info is registered for each data source, and a create
 * listener captures the shadow of the player the activity builds. NowPlaying carries the playing
 * surah and ayah from the player to the reader, and the tests that set it clear it at the end.
 * Addresses pass through Servers.url before being registered, matching what the player is handed.
 */
package com.elmetia.app.quran

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.elmetia.app.R
import com.elmetia.app.util.Servers
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.elmetia.stub.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuranTest {
    private val c = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Walks the view tree depth-first and collects every TextView in layout order.
     */
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull(v as? TextView)

    /**
     * Matches the exact text and throws if no TextView carries it.
     */
    private fun tv(v: View, text: String) = texts(v).first { it.text.toString() == text }

    @Test
    fun aSurahTappedOnTheListeningScreenPlaysWithTheChosenReciterAndOpensItsText() {
        val url = Servers.url("https://server14.mp3quran.net/refat/001.mp3")
        // Registers a 60-second length for this one address, so preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        var shadow: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, s -> shadow = s }
        val a = Robolectric.buildActivity(QuranActivity::class.java).setup().get()
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!
        // Opening the listening screen already counts one streak day.
        assertEquals(1, StreakStore(a).count)

        tv(root, "محمد رفعت").performClick()
        (tv(root, "سورة الفاتحة").parent as View).performClick()
        // Runs queued main-thread work, so the player is prepared and started before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DataSource.toDataSource(url), shadow!!.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow!!.state)
        assertNotNull(texts(root).firstOrNull { it.text == "بيتلو السورة" })

        tv(root, "اقرأ نص السورة").performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(MushafActivity::class.java.name, open.component!!.className)
        assertEquals(1, open.getIntExtra("surah", 0))

        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_nav_sub)!!
        // Selecting the tab already shown must leave the activity open.
        nav.selectedItemId = R.id.nav_quran
        assertFalse(a.isFinishing)
        nav.selectedItemId = R.id.nav_radio
        // Selecting another tab starts an activity carrying the chosen tab id and finishes this
        // one.
        assertEquals(R.id.nav_radio, shadowOf(a).nextStartedActivity.getIntExtra("tab", 0))
        assertTrue(a.isFinishing)
    }

    @Test
    fun aClipStyleListsTheSurahsClipsInOrderStartsAtTheTypedAyahAndMovesToTheNext() {
        StubServer.start()
        // Surah 2 has 286 ayahs, and the list holds one clip per ayah, in order.
        val clips = QuranAudio.fetchClips(2, 2)
        assertEquals((1..286).toList(), clips.map { it.ayah })
        // Index 254 is ayah 255, because the list starts at ayah 1.
        assertEquals("https://verses.quran.com/2/mp3/002255.mp3", clips[254].url)

        val url = Servers.url(clips[254].url)
        // Only the clips for ayahs 255 and 256 get a 5-second length, since playback is followed
        // no further.
        for (c in clips.subList(254, 256)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Servers.url(c.url)), ShadowMediaPlayer.MediaInfo(5_000, 0))
        var shadow: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, s -> shadow = s }
        val a = Robolectric.buildActivity(QuranActivity::class.java).setup().get()
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!
        // The ayah field accepts Arabic-Indic digits, and the asserts below expect them read as
        // ayah 255.
        texts(root).first { it is android.widget.EditText }.setText("٢٥٥")
        (tv(root, "سورة البقرة").parent as View).performClick()
        val main = shadowOf(Looper.getMainLooper())
        // The clips load off the main thread. The loop therefore sleeps and drains the looper up
        // to 100 times, about 5 seconds, until a player exists.
        repeat(100) { if (shadow == null) { Thread.sleep(50); main.idle() } }
        main.idle()
        assertEquals(DataSource.toDataSource(url), shadow!!.dataSource)
        assertEquals(2, NowPlaying.surah)
        assertEquals(255, NowPlaying.ayah)
        // Six seconds outlasts the 5-second clip, so its completion moves playback to ayah 256 and
        // its clip.
        main.idleFor(Duration.ofSeconds(6))
        assertEquals(256, NowPlaying.ayah)
        assertEquals(DataSource.toDataSource(Servers.url(clips[255].url)), shadow!!.dataSource)
        NowPlaying.clear()
    }

    @Test
    fun aSurahPlaysOnPastClipsThatFailNowAndThen() {
        StubServer.start()
        // Ayahs 1, 3 and 5 can't be loaded; the others play for a second.
        for (clip in QuranAudio.fetchClips(2, 1).filter { it.ayah !in listOf(1, 3, 5) })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Servers.url(clip.url)), ShadowMediaPlayer.MediaInfo(1_000, 0))
        val a = Robolectric.buildActivity(QuranActivity::class.java).setup().get()
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!
        (tv(root, "سورة الفاتحة").parent as View).performClick()
        val main = shadowOf(Looper.getMainLooper())
        val done = "خلصت السورة — وقف لوحده"
        repeat(100) {
            // Each pass advances the clock 2 seconds, past a 1-second clip. Passes stop doing work
            // once a failure line or the finished line appears.
            if (texts(root).none { it.text.startsWith("تعذّر") || it.text == done }) { Thread.sleep(50); main.idleFor(Duration.ofSeconds(2)) }
        }
        // Only the finished line passes, so the failed ayahs must have been skipped rather than
        // ending playback.
        assertNotNull(texts(root).firstOrNull { it.text == done })
        NowPlaying.clear()
    }

    @Test
    fun theMushafShowsASurahAndHighlightsTheAyahThatPlays() {
        val a = Robolectric.buildActivity(MushafActivity::class.java,
            Intent(c, MushafActivity::class.java).putExtra("surah", 1)).setup().get()
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!
        val main = shadowOf(Looper.getMainLooper())
        var body: TextView? = null
        repeat(100) {
            // The surah text appears asynchronously, so this polls up to 100 times until a
            // TextView holds a word from ayah 2.
            if (body == null) { Thread.sleep(50); main.idle(); body = texts(root).firstOrNull { "ٱلۡحَمۡدُ" in it.text } }
        }
        assertTrue(StreakStore(a).count >= 1)
        // 400 ms of main-thread time lets the reader pick up the new surah and ayah.
        NowPlaying.set(1, 2)
        main.idleFor(Duration.ofMillis(400))
        val spans = (body!!.text as Spanned).let { t -> t.getSpans(0, t.length, BackgroundColorSpan::class.java) }
        // Exactly one background span, so only the playing ayah is highlighted.
        assertEquals(1, spans.size)
        val t = body!!.text as Spanned
        // The span must begin at the start of ayah 2's text.
        assertTrue(t.subSequence(t.getSpanStart(spans[0]), t.getSpanEnd(spans[0])).startsWith("ٱلۡحَمۡدُ"))
        NowPlaying.clear()
    }

    @Test
    fun theMushafIndexOffersTheLastSurahAndKeepsTheFontSize() {
        // The saved last surah is read from the "mushaf" preferences when the index opens.
        c.getSharedPreferences("mushaf", Context.MODE_PRIVATE).edit().putInt("last_surah", 2).apply()
        val a = Robolectric.buildActivity(MushafActivity::class.java).setup().get()
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!
        assertNotNull(texts(root).firstOrNull { it.text == "تابع من حيث توقفت: سورة البقرة" })
        tv(root, "أ+").performClick()
        // One tap on the enlarge button must store 24 under font_size.
        assertEquals(24f, c.getSharedPreferences("mushaf", Context.MODE_PRIVATE).getFloat("font_size", 0f))
    }

    @Test
    fun theBuiltTextHoldsAllSurahsWithTheBasmalaOnlyAsTheFatihasFirstAyah() {
        val index = QuranStore.list(c)
        // 114 surahs holding 6236 ayahs in all are the counts of the complete text.
        assertEquals(114, index.size)
        assertEquals(6236, index.sumOf { it.ayahCount })
        assertEquals("makkah", index[0].type)
        assertEquals("مدنية", index[1].typeLabel)
        val fatiha = QuranStore.surah(c, 1)
        val basmala = fatiha.ayahs[0].plain
        assertTrue(basmala.startsWith("بِسۡمِ"))
        // Surah 9 has no basmala at all, and 2 and 114 carry none as an ayah. None of them may
        // begin with the Fatiha's first ayah.
        for (id in listOf(2, 9, 114)) {
            val s = QuranStore.surah(c, id)
            assertEquals(index[id - 1].ayahCount, s.ayahs.size)
            assertFalse(s.ayahs[0].plain.startsWith(basmala))
            // Tajweed markup must be empty, and plain text must hold no Arabic-Indic digits and no
            // end-of-ayah sign.
            assertTrue(s.ayahs.all { it.tajweed.isEmpty() && it.plain.none { ch -> ch in '٠'..'٩' || ch == '۝' } })
        }
    }
}
