/*
 * Tests the in-app update path against StubServer and the package built into target/app.apk. The
 * first test pairs as owner and publishes an update message that links to the served package. It
 * then sets the installed version older and follows AppUpdate from the offer dialog, through the
 * unknown-sources settings screen, to the install intent. The second test feeds an update message
 * straight to AnnouncementWorker and checks that the start-up offer appears once. The third checks
 * AppUpdate.verify and UpdateTarget.pick on hashes, versions and link schemes.
 */
package com.elmetia.app.update

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.R
import com.elmetia.app.announce.AnnouncementWorker
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.stub.StubServer
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /** This app's own package, built by the Maven run (versionCode 157). */
    private val apk = File("target/app.apk").readBytes()

    /**
     * Rewrites the version code that PackageManager reports for this package, so the built package
     * reads as newer than the installed one, or as equal to it.
     */
    private fun installed(code: Long) {
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = code
    }

    private fun waitFor(what: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (what()) return; Thread.sleep(50) }
    }

    @Test
    fun updateMessageIsOfferedDownloadedAndInstalledOnceInstallsAreAllowed() {
        StubServer.start()
        assertTrue(OwnerPublish.pair(ctx, StubServer.PAIR_CODE).ok)
        StubServer.files["app.apk"] = apk
        assertTrue(OwnerPublish.publishMessage("إصدار جديد", "تحسينات", "https://x.example/app.apk", publicSend = true,
            kind = "update", idOverride = "update").ok)
        // With 156 installed and the package at 157, the offer counts as newer.
        installed(156)
        val a = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.ThemeOne) }.setup().get()
        AppUpdate.checkAndOffer(a, false)
        waitFor { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        // Installs are not yet allowed, so the positive button first sends the user to the
        // unknown-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // FileProvider keeps each authority's roots for the process; every test here has another data dir.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Once installs are allowed, checkPendingInstall resumes and starts an intent with the
        // package-archive MIME type.
        AppUpdate.checkPendingInstall(a)
        assertEquals("application/vnd.android.package-archive", shadowOf(a).nextStartedActivity.type)
    }

    @Test
    fun anUpdateMessageFromTheBoardIsOfferedOnceAtStart() {
        AnnouncementWorker.check(ctx, null, """{"messages":[{"id":"u","title":"إصدار جديد","body":"b",
            "kind":"update","link":"https://x.example/app.apk"}]}""")
        val a = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.ThemeOne) }.setup().get()
        AppUpdate.checkPendingInstall(a)
        val offer = ShadowDialog.getLatestDialog()
        assertTrue(offer.isShowing)
        offer.dismiss()
        AppUpdate.checkPendingInstall(a)
        // assertSame shows the second call made no new dialog, so the offer appears only once.
        assertSame(offer, ShadowDialog.getLatestDialog())
    }

    @Test
    fun onlyANewerBuildOfThisAppWithTheStatedHashIsKept() {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        installed(156)
        // A wrong hash is refused, while the true SHA-256 given in upper case passes, so the hex
        // is compared without regard to case.
        assertFalse(AppUpdate.verify(ctx, apk, "00".repeat(32)))
        assertTrue(AppUpdate.verify(ctx, apk, sha.uppercase()))
        // With 157 installed, the same build with an empty hash is refused.
        installed(157)
        assertFalse(AppUpdate.verify(ctx, apk, ""))
        // pick uses the feed entry when its version 158 beats the installed 157 and its link is
        // https. An equal 157, or an http link, gives fromFeed false.
        assertTrue(UpdateTarget.pick(157, 158, "https://a.example/n.apk", "ab", "https://b.example/o.apk", "").fromFeed)
        assertFalse(UpdateTarget.pick(157, 157, "https://a.example/n.apk", "ab", "https://b.example/o.apk", "").fromFeed)
        assertFalse(UpdateTarget.pick(157, 158, "http://a.example/n.apk", "ab", "https://b.example/o.apk", "").fromFeed)
    }
}
