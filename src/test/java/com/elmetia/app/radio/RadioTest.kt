/*
 * Robolectric tests for the radio. They cover RadioFragment's station rows, the mini player in
 * MainActivity, the widget button, the sleep timer and reconnects, all read back through
 * RadioService's shared fields such as state, currentKey, currentUrl and sleepEndAt.
 * RadioService.start only requests the service. runService then checks that request, builds and
 * starts the service by hand, and drains the main looper. Every player created is captured in
 * players, and every source gets ten minutes of media info, so streams start without a network.
 * tearDown stops the radio and clears the URL and key, so one test's station does not reach the
 * next.
 */
package com.elmetia.app.radio

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.FragmentRadioBinding
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.ui.RadioFragment
import com.elmetia.app.util.Servers
import com.elmetia.stub.StubServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    private val c = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so the main looper's shadow is looked up again on each use.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Players are kept in creation order, so last() is the newest and the size counts connection
     * attempts.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        StubServer.start()
        // 600,000 ms is ten minutes for every data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, s -> players += s }
    }

    @After
    fun tearDown() {
        RadioService.stop(c)
        RadioService.currentUrl = null
        RadioService.currentKey = null
    }

    /** What RadioService.start asks for: the service started, as Android would. */
    private fun runService() {
        // nextStartedService removes the request it returns. Each runService therefore consumes
        // exactly one start request, and fails unless that request is for RadioService.
        assertEquals(RadioService::class.java.name, shadowOf(c as android.app.Application).nextStartedService.component!!.className)
        // A new service instance each time, as a fresh start would create.
        Robolectric.buildService(RadioService::class.java).create().startCommand(0, 1)
        main.idle()
    }

    /**
     * Hosts RadioFragment alone in a plain AppCompatActivity. The app theme is set before setup so
     * the Material buttons can inflate. Returns the fragment with every button in its station
     * list.
     */
    private fun radioTab(): Pair<RadioFragment, List<MaterialButton>> {
        val ctl = Robolectric.buildActivity(AppCompatActivity::class.java)
        ctl.get().setTheme(R.style.ThemeOne)
        val a = ctl.setup().get()
        val f = RadioFragment()
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return f to buttons(FragmentRadioBinding.bind(f.requireView()).stationList)
    }

    /**
     * Depth-first, so the buttons come back in row order.
     */
    private fun buttons(v: View): List<MaterialButton> = when (v) {
        is MaterialButton -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theRadioTabPlaysATappedStationAtTheSavedVolumeMarksItsRowAndStopsIt() {
        SettingsStore(c).setVolume("radio", 0.4f)
        val (f, rows) = radioTab()
        assertEquals(8, rows.size)
        rows[1].performClick()
        // The click only sets connecting and requests the service. The state becomes playing after
        // runService.
        assertEquals("connecting", RadioService.state)
        assertEquals("makkah", RadioService.currentKey)
        runService()
        assertEquals("playing", RadioService.state)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // The saved volume of 0.4 reaches the player, checked on its left channel.
        assertEquals(0.4f, players.single().leftVolume)
        assertEquals("البث يعمل الآن", FragmentRadioBinding.bind(f.requireView()).txtRadioStatus.text)
        // The tapped second row shows the stop label, while the first still shows play.
        assertEquals(listOf("تشغيل", "إيقاف"), rows.take(2).map { it.text.toString() })

        // A volume change is applied to the running player at once.
        RadioService.applyUserVolume(0.2f)
        assertEquals(0.2f, players.single().leftVolume)

        // Tapping the playing row again stops the stream and resets every row to play.
        rows[1].performClick()
        assertEquals("stopped", RadioService.state)
        assertTrue(rows.all { it.text.toString() == "تشغيل" })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // drawn pixels: the rows' buttons stay white
    fun theRadioTabsIvoryTextsStandOnADarkBackgroundAndItsRowButtonsAreWhite() {
        val (f, rows) = radioTab()
        main.idle()
        // The fragment's root background must be a plain ColorDrawable for this cast.
        val bg = (f.requireView().background as ColorDrawable).color
        val status = FragmentRadioBinding.bind(f.requireView()).txtRadioStatus.currentTextColor
        // 4.5 is the WCAG contrast minimum for normal text.
        assertTrue(ColorUtils.calculateContrast(status, bg) >= 4.5)
        for (b in rows) {
            val bmp = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
            b.draw(Canvas(bmp))
            // The pixel at mid-width, an eighth of the height down, must be opaque white.
            assertEquals(0xFFFFFFFF.toInt(), bmp.getPixel(b.width / 2, b.height / 8))
            // 3.0 is the WCAG contrast minimum for large text, taken against the white fill.
            assertTrue(ColorUtils.calculateContrast(b.currentTextColor, 0xFFFFFFFF.toInt()) >= 3.0)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real text widths: the bar cuts the name
    fun theMiniPlayerShowsTheStationStepsBothWaysMarkingTheRowAndStops() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.idle()
        // Drains every start request made while the activity launched, so the next runService sees
        // the one from start(c).
        while (shadowOf(c as android.app.Application).nextStartedService != null) Unit
        val bar = a.findViewById<View>(R.id.mini_player)!!
        val name = a.findViewById<TextView>(R.id.mini_player_text)!!
        assertEquals(View.GONE, bar.visibility)
        val st = RadioService.stations()
        // Each station is used here as key, display name and address, in that order.
        RadioService.currentUrl = st[0].third
        RadioService.currentKey = st[0].first
        RadioService.start(c)
        // The bar appears as soon as start is called, before the service runs.
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(st[0].second, name.text)
        runService()
        // The whole name stands on its one line, ellipsized where long, shown past
        // its first two words.
        assertEquals(name.text.length, name.layout.getLineEnd(0))
        // With no ellipsis the whole text counts as shown. Otherwise the shown part ends where the
        // ellipsis starts.
        val shown = if (name.layout.getEllipsisCount(0) == 0) name.text.length else name.layout.getEllipsisStart(0)
        // The second space must come before that point. For "A B C D" ellipsized at 6, the second
        // space is at 3, so the check passes.
        assertTrue(shown > name.text.indexOf(' ', name.text.indexOf(' ') + 1))

        // Prev from the first station wraps to the last. The name changes at once.
        a.findViewById<View>(R.id.mini_player_prev)!!.performClick()
        assertEquals(st.last().second, name.text)
        // The switch request is only checked after 700 ms of main-thread time.
        main.idleFor(Duration.ofMillis(700))
        runService()
        assertEquals(st.last().first, RadioService.currentKey)
        assertEquals("playing", RadioService.state)
        a.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.nav_radio
        main.idle()
        val rows = buttons(a.findViewById<View>(R.id.station_list)!!)
        // Exactly one row shows stop, and it is the last one, matching the station now playing.
        assertEquals(1, rows.count { it.text.toString() == "إيقاف" })
        assertEquals("إيقاف", rows.last().text.toString())

        // Next from the last station wraps back to the first.
        a.findViewById<View>(R.id.mini_player_next)!!.performClick()
        main.idleFor(Duration.ofMillis(700))
        runService()
        assertEquals(st[0].first, RadioService.currentKey)
        assertEquals("إيقاف", rows[0].text.toString())
        assertEquals("تشغيل", rows.last().text.toString())

        // Stop ends playback and hides the bar again.
        a.findViewById<View>(R.id.mini_player_stop)!!.performClick()
        assertEquals("stopped", RadioService.state)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun theWidgetButtonPlaysTheFirstStationThenStopsIt() {
        // With no station chosen, the button starts the first station. A second press stops it.
        WidgetRadioReceiver().onReceive(c, Intent())
        assertEquals("cairo", RadioService.currentKey)
        runService()
        assertEquals("playing", RadioService.state)
        WidgetRadioReceiver().onReceive(c, Intent())
        assertEquals("stopped", RadioService.state)
    }

    @Test
    fun aSleepTimerOutlivesAStationSwitchAndStopsTheRadio() {
        val (f, rows) = radioTab()
        val b = FragmentRadioBinding.bind(f.requireView())
        // Before anything plays, the timer button does nothing, so sleepEndAt stays 0.
        b.btnSleep15.performClick()
        assertEquals(0L, RadioService.sleepEndAt)
        rows[0].performClick()
        runService()
        b.btnSleep15.performClick()
        // Fifteen minutes shows as mm:ss in Arabic-Indic digits.
        assertEquals("سيتوقف الراديو بعد ١٥:٠٠", b.txtSleepCountdown.text)

        rows[2].performClick()
        // After the switch, keepSleepOnStop reads false, yet the timer's end time is kept.
        assertEquals(false, RadioService.keepSleepOnStop)
        assertTrue(RadioService.sleepEndAt > 0)
        main.idleFor(Duration.ofMillis(700))
        runService()
        assertEquals("hussary_mjw", RadioService.currentKey)
        assertEquals("playing", RadioService.state)

        // Fifteen minutes of main-thread time reach the timer, which stops the radio and resets
        // sleepEndAt.
        main.idleFor(Duration.ofMinutes(15))
        assertEquals("stopped", RadioService.state)
        assertEquals(0L, RadioService.sleepEndAt)
    }

    @Test
    fun aStopCancelsTheSleepTimer() {
        // Here the second element of each station is the address.
        RadioService.currentUrl = RadioService.allStations()[0].second
        RadioService.start(c)
        runService()
        RadioService.setSleepTimer(c, 30)
        RadioService.stop(c)
        // Stopping clears the timer at once.
        assertEquals(0L, RadioService.sleepEndAt)
        RadioService.start(c)
        runService()
        // 31 minutes is past the 30-minute end, and the radio still plays, so no old timer
        // survived the stop.
        main.idleFor(Duration.ofMinutes(31))
        assertEquals("playing", RadioService.state)
    }

    @Test
    fun aDroppedStreamReconnectsAndFailedReconnectsWaitLonger() {
        RadioService.currentUrl = RadioService.allStations()[3].second
        val seen = mutableListOf<String>()
        RadioService.setListener { seen += it }
        RadioService.start(c)
        runService()
        // Error 1 with extra -1004 is MediaPlayer's unknown error with an I/O cause, as a dropped
        // stream would report.
        players.last().invokeErrorListener(1, -1004)
        main.idleFor(Duration.ofSeconds(1))
        // The listener saw every state change, and a second player was built for the reconnect
        // within one second.
        assertEquals(listOf("connecting", "playing", "retrying", "playing"), seen)
        assertEquals(2, players.size)
        RadioService.setListener(null)
        RadioService.stop(c)

        val url = RadioService.allStations()[4].second
        // Every connection to this address throws IOException, so each retry fails as well.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Servers.url(url)), IOException("unreachable"))
        RadioService.currentUrl = url
        RadioService.start(c)
        runService()
        assertEquals("retrying", RadioService.state)
        // The waits double, 1, 2 then 4 seconds. One ms short of each wait no new player exists,
        // and the final ms creates one.
        for (delay in listOf(1_000L, 2_000L, 4_000L)) {
            val n = players.size
            main.idleFor(Duration.ofMillis(delay - 1))
            assertEquals(n, players.size)
            main.idleFor(Duration.ofMillis(1))
            assertEquals(n + 1, players.size)
        }
    }

    @Test
    fun theSleepCountdownShowsHoursOnlyFromOneHourAndRoundsUp() {
        // The input is milliseconds and is rounded up, so 1 ms shows as one second.
        assertEquals("٠٠:٠١", RadioSleep.format(1))
        assertEquals("٥٩:٥٩", RadioSleep.format(3_599_000))
        // 3,600,000 ms is exactly one hour, the first value shown with hours.
        assertEquals("١:٠٠:٠٠", RadioSleep.format(3_600_000))
        // Negative input shows as zero.
        assertEquals("٠٠:٠٠", RadioSleep.format(-5))
    }
}
