/*
 * Robolectric tests that drive the account screens through their visible texts and field hints,
 * against the stub server that setUp starts before each test. Each test builds an activity and
 * types into fields found by hint. It then clicks views found by text and awaits a result, which
 * pumps the main looper until background calls have posted their outcome. Results are checked
 * through UsersApi state, on-screen messages, and the next activity the screen started. Recovery
 * and verification codes reach the test only through the stub server's outbox, keyed by email.
 */
package com.elmetia.app.community

import com.elmetia.app.community.Screens.await
import com.elmetia.app.community.Screens.click
import com.elmetia.app.community.Screens.ctx
import com.elmetia.app.community.Screens.root
import com.elmetia.app.community.Screens.shows
import com.elmetia.app.community.Screens.type
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.ui.AccountActivity
import com.elmetia.app.ui.FriendsActivity
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.ui.ProfileActivity
import com.elmetia.app.ui.VerifyActivity
import com.elmetia.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Runs before each test: starts the server and clears the users_api preferences, so no sign-in
     * carries over from an earlier test.
     */
    @Before fun setUp() = Screens.server()

    @Test
    fun signingUpOnTheAccountScreenLeadsToEmailVerification() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // root reads the decor view.
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val r = root(a)
        type(r, "البريد", "new@mail.example"); type(r, "كلمة السر", "password1"); type(r, "الاسم", "Sara")
        click(r, "أنشئ الحساب")
        // Sign-up runs off the main thread; awaiting isFinishing waits for the screen to close
        // itself after success.
        await { a.isFinishing }
        assertTrue(UsersApi.isRegistered(ctx))
        // nextStartedActivity consumes the intent the activity started; the !! fails the test if
        // nothing was started.
        assertEquals(VerifyActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun accountErrorsAreWordedAndLeaveNoAccount() {
        // The account stays on the server after the preferences are cleared below, so its email
        // counts as used later in this test.
        Screens.account("old@mail.example", "Old")
        // the invite code that MainActivity stored from a link fills the field; one the server
        // does not know stops the sign-up before it starts
        ctx.getSharedPreferences("users_api", 0).edit().clear().putString("pending_invite", "NOPE").commit()
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val r = root(a)
        type(r, "البريد", "x@mail.example"); type(r, "كلمة السر", "password1")
        click(r, "أنشئ الحساب")
        await { shows(r, "كود الدعوة غير صحيح.") }
        assertFalse(UsersApi.isRegistered(ctx))
        // a used email, then a wrong password
        type(r, "كود الدعوة", ""); type(r, "البريد", "old@mail.example")
        click(r, "أنشئ الحساب")
        await { shows(r, "هذا البريد مستخدم") }
        // Switches the same screen to sign-in; the email and password fields are found again by
        // their hints.
        click(r, "عندي حساب")
        type(r, "البريد", "old@mail.example"); type(r, "كلمة السر", "wrong-pass")
        click(r, "ادخل")
        await { shows(r, "الإيميل أو كلمة السر غلط.") }
        assertFalse(UsersApi.isRegistered(ctx))
        // Only the correct password signs in, and only then does isRegistered turn true.
        type(r, "كلمة السر", "password1")
        click(r, "ادخل")
        await { a.isFinishing }
        assertTrue(UsersApi.isRegistered(ctx))
    }

    @Test
    fun recoveryWithTheMailedCodeSignsBackInWithANewPassword() {
        Screens.account("back@mail.example", "Back")
        // Clears the client state, so the device is signed out while the server still knows the
        // account.
        ctx.getSharedPreferences("users_api", 0).edit().clear().commit()
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val r = root(a)
        click(r, "عندي حساب"); click(r, "نسيت كلمة السر")
        type(r, "البريد", "back@mail.example")
        click(r, "ابعت كود الاستعادة")
        // The request is finished once the stub server has filed a code for this email.
        await { StubServer.outbox["back@mail.example"] != null }
        type(r, "الكود", StubServer.outbox["back@mail.example"]!!); type(r, "كلمة سر جديدة", "password2")
        click(r, "استعد حسابي")
        await { a.isFinishing }
        // Signing in with the new password proves the recovery changed it, and leaves the client
        // signed in for the next screen.
        assertTrue(UsersApi.authLogin(ctx, "back@mail.example", "password2").ok)
        // signed in, the same screen changes the password against the current one
        val s = root(Robolectric.buildActivity(AccountActivity::class.java).setup().get())
        type(s, "الحالية", "password2"); type(s, "الجديدة", "password3")
        click(s, "غيّر كلمة السر")
        await { shows(s, "اتحفظت كلمة السر.") }
        assertTrue(UsersApi.authLogin(ctx, "back@mail.example", "password3").ok)
    }

    @Test
    fun verificationSendsACodeOnOpenAndTheRightCodeGoesHome() {
        Screens.account("v@mail.example", "Vee")
        assertTrue(UsersApi.needsVerify(ctx))
        val a = Robolectric.buildActivity(VerifyActivity::class.java).setup().get()
        // Opening VerifyActivity sends a code by itself; its outbox entry shows the request
        // reached the server.
        await { StubServer.outbox["v@mail.example"] != null }
        val r = root(a)
        // Picks a code that cannot match the mailed one: if the outbox holds "000000", the typed
        // code is "111111", otherwise it is "000000".
        type(r, "الكود السداسي", "000000".takeIf { it != StubServer.outbox["v@mail.example"] } ?: "111111")
        click(r, "تحقق")
        await { shows(r, "الكود غير صحيح") }
        type(r, "الكود السداسي", StubServer.outbox["v@mail.example"]!!)
        click(r, "تحقق")
        await { a.isFinishing }
        // assertEquals against true also fails when verified() yields null, not just false.
        assertEquals(true, UsersApi.verified(ctx))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun screensThatNeedAnAccountSendToTheAccountScreen() {
        // setUp left the client signed out, so the profile screen starts AccountActivity at once.
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals(AccountActivity::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
        // the friends list asks first (NeedSignIn), and its button opens the account screen
        val f = Robolectric.buildActivity(FriendsActivity::class.java).setup().get()
        assertTrue(shows(root(f), "سجّل الدخول لترى أصدقاءك."))
        // The start may be posted after the button press, so peekNextStartedActivity is polled;
        // peek does not consume, so the following nextStartedActivity still finds it.
        Screens.positive()
        await { shadowOf(f).peekNextStartedActivity() != null }
        assertEquals(AccountActivity::class.java.name, shadowOf(f).nextStartedActivity.component!!.className)
    }
}
