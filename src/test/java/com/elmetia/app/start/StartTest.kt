/*
 * Drives the launcher and nearby screens end to end under Robolectric. Each test builds
 * MainActivity, or another screen, through the helpers below and lets the main looper run. It then
 * checks views, started intents, stored preferences, alarms and WorkManager state. Tests that
 * reach the network start StubServer first, and waitFor polls in real time because those answers
 * come from background threads. The helpers that read started activities consume the shadow's
 * queue. A test therefore calls started(a) before an action to discard earlier starts, so the next
 * nextStarted(a) sees only what that action launched.
 */
package com.elmetia.app.start

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.elmetia.app.AppProcess
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.prayer.AdhanReceiver
import com.elmetia.app.prayer.AdhanSafetyWorker
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.ui.AccountActivity
import com.elmetia.app.ui.BottomNavHelper
import com.elmetia.app.ui.FirstRun
import com.elmetia.app.ui.HomeFragment
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.ui.NotifyHealth
import com.elmetia.app.ui.ProfileActivity
import com.elmetia.app.ui.RadioFragment
import com.elmetia.app.ui.TasbihActivity
import com.elmetia.app.ui.WhatsNew
import com.elmetia.stub.StubServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs the tasks posted to the main looper so far, so that work a screen posted during a step
     * has finished before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits (real time) for background threads to post their answers to the main looper. */
    private fun waitFor(what: () -> Boolean) {
        // Gives up silently after 100 rounds of 50 ms, about five seconds; the caller's own assert
        // then reports the failure.
        repeat(100) { idle(); if (what()) return; Thread.sleep(50) }
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, and the
     * idle afterwards runs what those callbacks posted. The controller is returned so a test can
     * pause and resume the activity later.
     */
    private fun start(intent: Intent = Intent(ctx, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    /**
     * The cast fails with an exception when the container holds another fragment or none at all.
     */
    private fun home(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment

    /**
     * Pops one started intent off the shadow's queue and returns its class name. The result is
     * null when nothing is queued or the intent names no component.
     */
    private fun nextStarted(a: MainActivity) = shadowOf(a).nextStartedActivity?.component?.className

    /** Takes every activity started so far, permission requests included. */
    private fun started(a: MainActivity) =
        generateSequence { shadowOf(a).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun launcherShowsHomeAndItsTasbihTileOpensTheTasbih() {
        StubServer.start()
        val a = start().get()
        val b = home(a).b
        // The clock must read as one or two digits, a colon and two digits, so both 9:05 and 21:05
        // pass.
        assertTrue(b.nowTime.text.matches(Regex("\\d{1,2}:\\d{2}")))
        assertTrue(b.hijriDate.text.isNotBlank())
        // The first tile is the first child of the first row in the home grid.
        val tasbih = (b.homeGrid.getChildAt(0) as LinearLayout).getChildAt(0)
        // Clears the starts made during launch, so nextStarted sees only the tap.
        started(a)
        tasbih.performClick()
        assertEquals(TasbihActivity::class.java.name, nextStarted(a))
        // The weather comes from StubServer on a background thread, so the test polls until the
        // temperature ends in a degree sign.
        waitFor { b.weatherTemp.text.endsWith("°") }
        assertTrue(b.weatherTemp.text.endsWith("°"))
    }

    @Test
    fun processStartInitialisesWorkManagerSoTheLauncherEnqueuesItsWorkAndSetsTheAdhanAlarms() {
        // The process-level start runs before the launcher, as the test name requires for
        // WorkManager to be ready when MainActivity enqueues its work.
        AppProcess.start()
        start()
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(AdhanSafetyWorker.WORK_NAME).get()
        // single() also fails if the unique work has more or fewer than one entry, so a duplicate
        // enqueue is caught here.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // Each scheduled alarm's PendingIntent is unwrapped to its saved intent, and at least one
        // of them must target AdhanReceiver.
        assertTrue(shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .any { shadowOf(it.operation).savedIntent.component?.className == AdhanReceiver::class.java.name })
    }

    @Test
    fun bottomBarSwapsTabsAndTheQuranItemKeepsTheLastTab() {
        val a = start().get()
        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        nav.selectedItemId = R.id.nav_radio
        idle()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.fragment_container) is RadioFragment)
        started(a)
        // Choosing the Quran item opens QuranActivity instead of swapping the tab. The bar's
        // selection stays on radio, which is how the last tab is kept.
        nav.selectedItemId = R.id.nav_quran
        assertEquals(R.id.nav_radio, nav.selectedItemId)
        assertEquals(com.elmetia.app.quran.QuranActivity::class.java.name, nextStarted(a))
    }

    @Test
    fun inviteLinkIsStoredOnceAndSendsTheUnregisteredToTheAccountScreen() {
        // The code arrives with encoded spaces around lower-case letters. The stored value AB12
        // shows that it is trimmed and upper-cased.
        val c = start(Intent(Intent.ACTION_VIEW, Uri.parse("elmetia://invite?code=%20ab12%20")))
        val a = c.get()
        assertEquals("AB12", ctx.getSharedPreferences("users_api", 0).getString("pending_invite", null))
        // The account screen must start exactly once on launch.
        assertEquals(1, started(a).count { it == AccountActivity::class.java.name })
        // A later pause and resume must not start it again, so the invite is acted on once rather
        // than on every resume.
        c.pause().resume(); idle()
        assertFalse(started(a).any { it == AccountActivity::class.java.name })
    }

    @Test
    fun avatarButtonShowsForTheSignedInOnHomeOpensTheProfileAndClosesOnItsBadge() {
        StubServer.start()
        // Registering against StubServer before launch gives a signed-in user, which the test
        // expects to make the avatar button visible.
        assertTrue(UsersApi.register(ctx, "سارة", null, 30, "female").ok)
        val a = start().get()
        val fab = a.findViewById<View>(R.id.avatar_fab)!!
        assertEquals(View.VISIBLE, fab.visibility)
        started(a)
        // The button is driven by a down touch and an up touch 10 ms apart at (5,5), and the test
        // expects that pair to count as a tap that opens the profile.
        fab.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        fab.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals(ProfileActivity::class.java.name, nextStarted(a))
        a.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.nav_radio
        // On another tab the button is gone, and going back to home shows it again.
        assertEquals(View.GONE, fab.visibility)
        a.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.nav_home
        idle()
        assertEquals(View.VISIBLE, fab.visibility)
        // Closing the badge hides the button and saves avatarFabHidden in SettingsStore. The home
        // screen then shows its profile pill instead.
        a.findViewById<View>(R.id.avatar_fab_close)!!.performClick()
        assertEquals(View.GONE, fab.visibility)
        assertTrue(SettingsStore(ctx).avatarFabHidden)
        assertEquals(View.VISIBLE, home(a).b.profilePill.visibility)
    }

    @Test
    fun dailyQuizAnswerIsSentAndMarked() {
        StubServer.start()
        assertTrue(UsersApi.register(ctx, "علي", null, 30, "male").ok)
        val a = start().get()
        val b = home(a).b
        // The quiz loads in the background, so the card must be visible with a question before an
        // option can be tapped.
        waitFor { b.quizCard.visibility == View.VISIBLE && b.quizQuestion.text.isNotBlank() }
        val options = b.quizCard.findViewWithTag<LinearLayout>("quiz_options")
        // Taps the first option. The result text is then expected to start with the fixed prefix
        // checked below, and the failure message shows the actual text.
        options.getChildAt(0).performClick()
        waitFor { b.quizResult.text.startsWith("إجابة") }
        assertTrue(b.quizResult.text.toString(), b.quizResult.text.startsWith("إجابة"))
        // A non-null chosen value from quizToday shows that the answer was recorded.
        assertNotNull(UsersApi.quizToday(ctx)?.chosen)
    }

    @Test
    fun recoveryScreenAfterAFailedLaunchRetriesIntoTheApp() {
        // markStart together with a last_crash.txt file set up the state after a failed launch.
        // MainActivity is then expected to show a recovery screen with no bottom bar.
        com.elmetia.app.util.CrashGuard.markStart(ctx)
        ctx.openFileOutput("last_crash.txt", 0).use { it.write("boom".toByteArray()) }
        val c = start()
        val a = c.get()
        assertNull(a.findViewById<View>(R.id.bottom_nav))
        val texts = mutableListOf<TextView>()
        // The retry button is found by its text, so every TextView in the window's tree is
        // collected first.
        fun walk(v: View) { if (v is TextView) texts += v; if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(a.window.decorView)
        texts.first { it.text == "إعادة المحاولة" }.performClick()
        idle()
        // After the retry the crash mark is cleared, and the same activity instance from c.get()
        // now holds HomeFragment.
        assertFalse(com.elmetia.app.util.CrashGuard.crashedLastLaunch(ctx))
        assertTrue(c.get().supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
    }

    @Test
    fun firstRunAsksNotificationsThenLocationEachAfterTheLastIsAnswered() {
        // A new process: NotifyHealth asks on the first open only.
        NotifyHealth::class.java.getDeclaredField("askedThisLaunch").apply { isAccessible = true }.setBoolean(null, false)
        val a = start().get()
        // Denies every permission in the last request (-1 is PERMISSION_DENIED) and runs the
        // looper so the next request can be made. It returns the permissions that were asked for.
        fun answer(): List<String> {
            val r = shadowOf(a).lastRequestedPermission
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { -1 })
            idle()
            return r.requestedPermissions.toList()
        }
        // The first request is notifications alone. The second comes only after that denial and
        // includes fine location, and the flow is then marked done.
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), answer())
        assertTrue(android.Manifest.permission.ACCESS_FINE_LOCATION in answer())
        assertTrue(SettingsStore(ctx).permissionFlowDone)
    }

    @Test
    fun whatsNewShowsOnceAfterAnUpdateAndNeverOnAFreshInstall() {
        val a = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.ThemeOne) }.setup().get()
        // On a fresh test state, after FirstRun.decide, no dialog is expected.
        FirstRun.decide(a)
        WhatsNew.maybeShow(a)
        assertNull(ShadowDialog.getLatestDialog())
        // Setting installKind to 2 and whatsNewSeen to 1 is what the test expects to bring the
        // dialog up. After it is dismissed, a third call shows nothing, so the latest dialog is
        // still the dismissed one.
        SettingsStore(ctx).installKind = 2
        SettingsStore(ctx).whatsNewSeen = 1
        WhatsNew.maybeShow(a)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        WhatsNew.maybeShow(a)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun tasbihScreenCountsTapsAndKeepsTheCount() {
        // Each buildActivity call makes a new instance. The second instance shows the same count,
        // so the taps are kept outside the activity.
        val a = Robolectric.buildActivity(TasbihActivity::class.java).setup().get()
        idle()
        val tap = a.findViewById<View>(R.id.tasbih_tap)!!
        repeat(3) { tap.performClick() }
        // Three taps display the Arabic-Indic digit three, not the Latin 3.
        assertEquals("٣", a.findViewById<TextView>(R.id.tasbih_count)!!.text.toString())
        assertNotNull(a.findViewById<View>(R.id.bottom_nav_sub))
        val again = Robolectric.buildActivity(TasbihActivity::class.java).setup().get()
        idle()
        assertEquals("٣", again.findViewById<TextView>(R.id.tasbih_count)!!.text.toString())
    }

    @Test
    fun aBottomBarThatCannotBeMadeLeavesTheScreenAsItWas() {
        // A screen without a Material theme, on which the bar cannot inflate.
        shadowOf(ctx.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            // Registering Activity with plain Theme.AppCompat gives the built activity that theme,
            // which is why the Material bar cannot inflate on it.
            packageName = ctx.packageName; name = Activity::class.java.name; theme = androidx.appcompat.R.style.Theme_AppCompat
        })
        val a = Robolectric.buildActivity(Activity::class.java).create().get()
        val shown = TextView(a).apply { text = "x" }
        a.setContentView(shown)
        BottomNavHelper.attach(a)
        // attach must absorb the failure. The content view stays the direct child of
        // android.R.id.content and keeps its height of -1, which is MATCH_PARENT.
        assertEquals(a.findViewById<View>(android.R.id.content), shown.parent)
        assertEquals(-1, shown.layoutParams.height)
    }
}
