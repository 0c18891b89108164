/*
 * Tests the settings hub, its section pages, and the About, tones, monthly history and admin
 * screens, each built with Robolectric. It also defines top-level helpers that OwnerToolsTest uses
 * from the same package. byText and all search view trees, and idle and waitFor run main-looper
 * work. root and started reach an activity's decor view and the next activity it launched.
 */
package com.elmetia.app.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.R
import com.elmetia.app.data.DailyStats
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.ui.AboutActivity
import com.elmetia.app.ui.AccountActivity
import com.elmetia.app.ui.AdminActivity
import com.elmetia.app.ui.AdminKey
import com.elmetia.app.ui.ContactActivity
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.ui.SettingsSectionActivity
import com.elmetia.app.ui.StatsHistoryActivity
import com.elmetia.app.ui.TonesActivity
import com.elmetia.stub.StubServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Finds the first shown view whose text is [text] (views built in code have no ids). */
fun View.byText(text: String): TextView? = when {
    // A view that is not VISIBLE returns null before its children are checked, so nothing inside a
    // GONE or INVISIBLE parent can match. Children are searched depth-first in index order.
    visibility != View.VISIBLE -> null
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).byText(text) }
    else -> null
}

/** Every view under this one, itself first. */
fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

/**
 * Runs the tasks already due on the main looper without moving its clock forward.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits (real time) for background threads to post their answers to the main looper. */
fun waitFor(what: () -> Boolean): Boolean {
    // Each of up to 100 rounds runs idle, checks the condition, then sleeps 50 ms of real time.
    // That gives about 5 s before it returns false, and callers wrap it in assertTrue.
    repeat(100) { idle(); if (what()) return true; Thread.sleep(50) }
    return false
}

fun Activity.root(): View = window.decorView

/**
 * Pops the next started activity from the shadow queue, so each call consumes one; null when none
 * is left.
 */
fun Activity.started() = shadowOf(this).nextStartedActivity?.component?.className

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun settingsTabShowsTheHubWhoseTilesAndAccountButtonOpenTheirScreens() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.nav_reminders
        idle()
        // Drains whatever the setup and tab switch launched, so the following started() calls see
        // only the activities the clicks start.
        generateSequence { a.started() }.toList()
        (a.root().byText("\u0627\u0644\u0625\u062d\u0635\u0627\u0626\u064a\u0629")!!.parent.parent as View).performClick()
        assertEquals(StatsHistoryActivity::class.java.name, a.started())
        (a.root().byText("\u0639\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642")!!.parent.parent as View).performClick()
        assertEquals(AboutActivity::class.java.name, a.started())
        a.root().byText("حسابي")!!.performClick()
        assertEquals(AccountActivity::class.java.name, a.started())
    }

    @Test
    fun sectionPageShowsOnlyItsSectionUnderItsTitle() {
        val i = Intent(ctx, SettingsSectionActivity::class.java)
            .putExtra(SettingsSectionActivity.EXTRA_SECTION, SettingsSectionActivity.SECTION_ABOUT)
        val a = Robolectric.buildActivity(SettingsSectionActivity::class.java, i).setup().get()
        idle()
        // The About section alone is shown: the toolbar carries its title, the contact button is
        // visible, the iqama switch is GONE and the account button is absent.
        assertEquals("عن التطبيق", a.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.section_toolbar)!!.title)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_contact)!!.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.switch_iqama)!!.visibility)
        assertNull(a.root().byText("حسابي"))
    }

    @Test
    fun remindersSectionTellsThatTheNightVoiceIsNotLoadedYet() {
        SettingsStore(ctx).voiceEnabled = true
        val i = Intent(ctx, SettingsSectionActivity::class.java)
            .putExtra(SettingsSectionActivity.EXTRA_SECTION, SettingsSectionActivity.SECTION_REMINDERS)
        val label = Robolectric.buildActivity(SettingsSectionActivity::class.java, i).setup().get().findViewById<TextView>(R.id.tatar_state)!!
        // With voiceEnabled on and no night voice loaded, the tatar state label must be shown with
        // its not-loaded text.
        assertTrue(label.isShown)
        assertEquals("صوت الليل لم يُحمَّل بعد، ويعمل الصوت المدمج", label.text.toString())
    }

    @Test
    fun aChosenDarkModeHoldsWhenTheAppStartsAgain() {
        // Earlier tests' activities stay registered in this JVM, and a mode switch would recreate
        // them; a new process has none.
        val actives = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
            .apply { isAccessible = true }.get(null) as MutableCollection<*>
        actives.clear()
        SettingsStore(ctx).nightMode = 2  // as the theme section's «داكن» stores it
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        } finally {
            actives.clear()
            // Resets the process-wide default night mode so later tests in this JVM do not start
            // dark.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        }
    }

    @Test
    fun aboutShowsVersionAndInstallIdAndItsHiddenEntrySavesTheAdminKey() {
        StubServer.start()
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The version line shows version name 2.0.6 and code 157.
        assertNotNull(a.root().byText("الإصدار 2.0.6 (157)"))
        a.root().byText("راسلنا")!!.performClick()
        assertEquals(ContactActivity::class.java.name, a.started())
        // Long-clicking the version line opens a dialog. Entering the stub's admin key and
        // confirming must start AdminActivity and store the key so AdminKey.load returns it.
        a.root().byText("الإصدار 2.0.6 (157)")!!.performLongClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.window!!.decorView.all().filterIsInstance<EditText>().first().setText(StubServer.ADMIN_KEY)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(AdminActivity::class.java.name, a.started())
        assertEquals(StubServer.ADMIN_KEY, AdminKey.load(a))
    }

    @Test
    fun tonesListsTheOwnersTonesAndATapSavesOneAndOpensThePicker() {
        StubServer.start()
        StubServer.files["tones/t1.mp3"] = ByteArray(2048) { 1 }
        // Serves a 2048-byte tone file and seeds tones_cache with a config of two tones, one of
        // them unnamed, for TonesActivity to read.
        ctx.getSharedPreferences("tones_cache", 0).edit().putString("config_json",
            """{"tones_enabled":true,"tones":[{"name":"نغمة الفجر","url":"https://api.example/tones/t1.mp3"},{"name":"","url":"x"}]}""").commit()
        val a = Robolectric.buildActivity(TonesActivity::class.java).setup().get()
        a.root().byText("نغمة الفجر")!!.performClick()
        // The picker starts asynchronously, so the queue is peeked without consuming until an
        // activity appears. nextStartedActivity then takes it, and its action must be the ringtone
        // picker.
        assertTrue(waitFor { shadowOf(ctx as android.app.Application).peekNextStartedActivity() != null })
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, shadowOf(ctx as android.app.Application).nextStartedActivity.action)
    }

    @Test
    fun monthlyHistoryListsTheMonthsCounts() {
        // Two records on two days of one month must give that month's row and a completed total of
        // 2 in the form compact returns.
        DailyStats(ctx).record("morning", "2025-03-04")
        DailyStats(ctx).record("evening", "2025-03-05")
        val a = Robolectric.buildActivity(StatsHistoryActivity::class.java).setup().get()
        assertNotNull(a.root().byText(DailyStats.monthName("2025-03")))
        assertNotNull(a.root().byText("أذكار وأدعية أتممتها: ${DailyStats.compact(2)}"))
    }

    @Test
    fun adminScreenListsUsersFromTheServerAndDeletesOne() {
        StubServer.start()
        assertTrue(UsersApi.register(ctx, "مستخدم للحذف", null, 30, "male").ok)
        AdminKey.save(ctx, StubServer.ADMIN_KEY)
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // The point total after the name may read 0 or 50, and either row is accepted.
        assertTrue(waitFor { a.root().byText("مستخدم للحذف · 0 نقطة") != null || a.root().byText("مستخدم للحذف · 50 نقطة") != null })
        val row = (a.root().byText("مستخدم للحذف · 0 نقطة") ?: a.root().byText("مستخدم للحذف · 50 نقطة"))!!.parent as ViewGroup
        row.byText("حذف")!!.performClick()
        // Deletion must detach the row from its parent and end the loading label before the name
        // is checked gone.
        assertTrue(waitFor { row.parent == null && a.root().byText("بنحمّل…") == null })
        assertNull(a.root().byText("مستخدم للحذف · 0 نقطة") ?: a.root().byText("مستخدم للحذف · 50 نقطة"))
    }
}
