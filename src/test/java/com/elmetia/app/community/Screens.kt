/*
 * Views are found by walking the whole tree from a root and matching visible TextView text or
 * EditText hints, so the tests use no view ids. Background work is waited out with await, which
 * pumps the main looper and polls a condition for up to ten seconds. Accounts all use the password
 * "password1", which login relies on.
 */
package com.elmetia.app.community

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.remote.UsersApi
import com.elmetia.stub.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps for the community tests: the stand-in server, accounts, and finding views. */
object Screens {
    /**
     * A getter, so each use fetches the application context of the running test.
     */
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Clears users_api with a synchronous commit, so each test begins signed out before any
     * activity is built.
     */
    fun server() { StubServer.start(); ctx.getSharedPreferences("users_api", Context.MODE_PRIVATE).edit().clear().commit() }

    /** A fresh account through the app's own client; returns its pub. */
    fun account(email: String, name: String): String {
        val r = UsersApi.authRegister(ctx, email, "password1", name, 30, "male", "EG")
        // The server's message, when present, becomes the assertion text, so a failed registration
        // shows its reason.
        assertTrue(r.message ?: "register", r.ok)
        return UsersApi.pubId(ctx)!!
    }

    fun login(email: String) = assertTrue(UsersApi.authLogin(ctx, email, "password1").ok)

    /** Runs the main looper until [cond] holds (background threads post their results there). */
    fun await(cond: () -> Boolean) {
        // Ten-second deadline; the condition is checked once more after each idle before the
        // deadline is tested.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Depth-first and root first; all views go into the one shared list.
     */
    fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    fun root(a: Activity): View = a.window.decorView
    fun dialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Matches by substring, in tree order, and only on shown views, so a longer text that contains
     * t also counts.
     */
    fun text(root: View, t: String): TextView? =
        views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString().contains(t) }

    fun shows(root: View, t: String) = text(root, t) != null

    /**
     * Waits for the text to appear, then looks it up again to click it.
     */
    fun click(root: View, t: String) { await { text(root, t) != null }; text(root, t)!!.performClick() }

    /**
     * Throws NoSuchElementException when no EditText's hint contains the given text.
     */
    fun type(root: View, hint: String, value: String) =
        views(root).filterIsInstance<EditText>().first { it.hint?.toString()?.contains(hint) == true }.setText(value)

    /** Idles first: a dialog's own button listeners are set when its show message runs. */
    fun positive() = (ShadowDialog.getLatestDialog() as android.app.Dialog).let {
        shadowOf(Looper.getMainLooper()).idle()
        // Handles both appcompat and platform alert dialogs; any other dialog type fails the cast.
        when (it) {
            is androidx.appcompat.app.AlertDialog -> it.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
            else -> (it as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
        }.performClick()
    }
}
