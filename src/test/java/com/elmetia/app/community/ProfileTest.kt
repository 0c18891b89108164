/*
 * Robolectric tests for the profile, friends, blocked list, rules, points, profile editing, honour
 * board, contact form and APK sharing, all run against the stub server. Screens.account creates a
 * user and leaves the client signed in as the user made last. Tests that need two sides therefore
 * create both users and switch with Screens.login. Dialog steps act on the latest shown dialog:
 * they fill its first EditText through dialogRoot, press its positive button, or pick a list row
 * with pickItem. Outcomes are read from the screen, from toasts, or from UsersApi calls.
 */
package com.elmetia.app.community

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.elmetia.app.R
import com.elmetia.app.community.Screens.account
import com.elmetia.app.community.Screens.await
import com.elmetia.app.community.Screens.click
import com.elmetia.app.community.Screens.ctx
import com.elmetia.app.community.Screens.dialogRoot
import com.elmetia.app.community.Screens.positive
import com.elmetia.app.community.Screens.root
import com.elmetia.app.community.Screens.shows
import com.elmetia.app.community.Screens.text
import com.elmetia.app.community.Screens.views
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.share.ApkShare
import com.elmetia.app.ui.BlockedActivity
import com.elmetia.app.ui.CommunityRulesActivity
import com.elmetia.app.ui.ContactActivity
import com.elmetia.app.ui.FollowActivity
import com.elmetia.app.ui.FriendsActivity
import com.elmetia.app.ui.HomeHonor
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.ui.PointsActivity
import com.elmetia.app.ui.ProfileActivity
import com.elmetia.app.ui.ProfileEditActivity
import com.elmetia.app.ui.PublicProfileActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before fun setUp() = Screens.server()

    /**
     * Taps row i of the latest dialog's list; the cast fails unless that dialog is an appcompat
     * AlertDialog.
     */
    private fun pickItem(i: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, i, i.toLong()) }

    @Test
    fun ownProfileLoadsFromTheServerWithARetryRowAndChangesTheCountry() {
        account("me@mail.example", "Mona")
        // The server URL comes from this system property; pointing it at this local address makes
        // the first profile load fail, which brings up the retry row.
        System.setProperty("elmetia.server", "https://127.0.0.1:1")
        val a = try {
            Robolectric.buildActivity(ProfileActivity::class.java).setup().get().also { a ->
                await { shows(root(a), "أعد المحاولة") }
            }
        } finally { System.setProperty("elmetia.server", StubServer.start()) }
        val r = root(a)
        click(r, "أعد المحاولة")
        // The country shown comes from the "EG" that Screens.account registers with.
        await { shows(r, "Mona") && shows(r, "البلد: مصر") }
        click(r, "البلد: مصر")
        // The country dialog takes a code; "SA" is then shown by its country name.
        views(dialogRoot()).filterIsInstance<EditText>().first().setText("SA")
        positive()
        await { shows(r, "البلد: السعودية") }
    }

    @Test
    fun composingAPostOnTheOwnProfileListsItAndLongPressDeletesIt() {
        account("poster@mail.example", "Poster")
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val r = root(a)
        await { shows(r, "لا توجد منشورات بعد.") }
        click(r, "منشور جديد")
        views(dialogRoot()).filterIsInstance<EditText>().first().setText("أول منشور")
        positive()
        await { shows(r, "أول منشور") }
        (text(r, "أول منشور")!!.parent as android.view.View).performLongClick()
        positive()
        await { shows(r, "لا توجد منشورات بعد.") }
    }

    @Test
    fun publicProfileShowsPostsWithReactionsAndSendsAFriendRequestThatIsAccepted() {
        val other = account("other@mail.example", "Omar")
        // Added while still signed in as Omar; the next account() call signs the client in as Mai.
        UsersApi.addPpost(ctx, "منشور عمر")
        account("me2@mail.example", "Mai")
        val a = Robolectric.buildActivity(PublicProfileActivity::class.java,
            Intent(ctx, PublicProfileActivity::class.java).putExtra("pub", other).putExtra("name", "Omar")).setup().get()
        val r = root(a)
        await { shows(r, "منشور عمر") }
        // The reaction button shows its count; after one reaction it turns filled and reads 1.
        click(r, "♡ 0")
        await { shows(r, "♥ 1") }
        click(r, "شكرًا")
        await { ShadowToast.getTextOfLatestToast() == "وصل شكرك." }
        click(r, "صديق")
        positive()
        await { ShadowToast.getTextOfLatestToast() == "تم إرسال الطلب." }
        // the other side accepts from the requests list
        Screens.login("other@mail.example")
        val f = Robolectric.buildActivity(FriendsActivity::class.java,
            Intent(ctx, FriendsActivity::class.java).putExtra("friends_mode", "requests")).setup().get()
        click(root(f), "قبول")
        await { ShadowToast.getTextOfLatestToast() == "صرتم أصدقاء." && shows(root(f), "طلبات: 0") }
        // After accepting, Omar's first friend from the server is Mai.
        assertEquals("Mai", UsersApi.friends(ctx)!!.getJSONObject(0).getString("name"))
    }

    @Test
    fun friendsGetPointsAndCanBeRemoved() {
        val friend = account("f1@mail.example", "Fadi")
        account("f2@mail.example", "Farah")
        // Sent by Farah, the account made last; Fadi then accepts through the API, with no screen
        // involved.
        UsersApi.friendRequest(ctx, friend)
        Screens.login("f1@mail.example")
        // The balance is read from this snapshot taken before any points are given, so it serves
        // as the base for the later check.
        val me = UsersApi.me(ctx)!!
        UsersApi.friendRespond(ctx, UsersApi.friendRequests(ctx)!!.getJSONObject(0).getString("pub"), true)
        val before = me.getInt("points")
        val f = Robolectric.buildActivity(FriendsActivity::class.java).setup().get()
        click(root(f), "نقاط")
        // Row 1 of the amount list is the 10-point choice, which the await below confirms by an
        // exact drop of 10.
        pickItem(1)            // 10 points
        positive()
        await { UsersApi.me(ctx)!!.getInt("points") == before - 10 }
        click(root(f), "إزالة")
        positive()
        await { shows(root(f), "لا يوجد أصدقاء بعد.") }
    }

    @Test
    fun blockedListUnblocksAndRulesShow() {
        val other = account("b1@mail.example", "Badr")
        account("b2@mail.example", "Bana")
        // Bana, signed in last, blocks Badr, so the blocked list starts with one row.
        assertTrue(UsersApi.block(ctx, other).ok)
        val b = Robolectric.buildActivity(BlockedActivity::class.java).setup().get()
        click(root(b), "إلغاء الحظر")
        positive()
        await { shows(root(b), "لا يوجد أحد محظور عندك.") }
        val c = Robolectric.buildActivity(CommunityRulesActivity::class.java).setup().get()
        await { shows(root(c), "الاحترام في الكلام مع الجميع.") }
    }

    @Test
    fun pointsPageShowsTheRulesAndBalanceAndRedeemsACode() {
        account("p1@mail.example", "Pia")
        // Pia creates a code; Pete, signed in next, redeems it, so the points arrive on a
        // different account.
        val code = com.elmetia.app.remote.PointsApi.create(ctx, 5, 1).json!!.getString("code")
        account("p2@mail.example", "Pete")
        val a = Robolectric.buildActivity(PointsActivity::class.java).setup().get()
        val r = root(a)
        // Waits until the balance line holds a number rather than the dash it shows while loading.
        await { shows(r, "مشاركة البطاقات") && shows(r, "رصيدك: ") && !shows(r, "رصيدك: —") }
        val before = UsersApi.me(ctx)!!.getInt("points")
        click(r, "إضافة نقاط بكود")
        views(dialogRoot()).filterIsInstance<EditText>().first().setText(code)
        positive()
        // Redeeming adds exactly the 5 the code was created with.
        await { UsersApi.me(ctx)!!.getInt("points") == before + 5 }
    }

    @Test
    fun editingTheProfileSendsNameBioAndAge() {
        val pub = account("e@mail.example", "Eman")
        val a = Robolectric.buildActivity(ProfileEditActivity::class.java,
            Intent(ctx, ProfileEditActivity::class.java).putExtra("pe_name", "Eman")).setup().get()
        val r = root(a)
        Screens.type(r, "نبذة", "أحب القرآن"); Screens.type(r, "السن", "31")
        views(r).filterIsInstance<android.widget.CheckBox>().first().isChecked = true
        click(r, "حفظ")
        await { a.isFinishing }
        // Read back from the server, so the check covers saving as well as the form.
        val p = UsersApi.profile(pub)!!
        assertEquals("أحب القرآن", p.getString("bio")); assertEquals(31, p.getInt("age"))
    }

    @Test
    fun aPhotoSetWhenEditingTheProfileLoadsAsTheHonourBoardAvatar() {
        val pub = account("ph@mail.example", "Hala")
        val a = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        click(root(a), "صورة من المعرض")
        val png = java.io.File(ctx.cacheDir, "me.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Answers the picker the activity started with the URI of the 8×8 PNG, as if a gallery had
        // returned it.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        click(root(a), "حفظ")
        await { a.isFinishing }
        // the URL that /me and /honor hand back; the board shows only its leader, so it is painted here
        val photo = UsersApi.me(ctx)!!.getString("photo")
        // The saved photo is served by the stub server, so its URL starts with the server's base
        // URL followed by a slash.
        assertTrue(photo.startsWith(StubServer.start() + "/"))
        val box = LinearLayout(ctx)
        // The box is placed in a live activity window so it can be laid out and have images loaded
        // into it.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(box)
        HomeHonor.render(box, ctx, 1f, 0, 0, "day", listOf(UsersApi.Honored("Hala", 50, pub, photo)))
        // single() also asserts there is exactly one ImageView; its drawable appears once the
        // image has loaded.
        await { views(box).filterIsInstance<ImageView>().single().drawable != null }
    }

    @Test
    fun theHomeHonourBoardCountsDaysForTheWeek() {
        // Registers an account without email, so MainActivity has a signed-in user for the honour
        // strip.
        assertTrue(UsersApi.register(ctx, "Wafa", null, 30, "female").ok)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { a.findViewById<View>(R.id.honor_strip) != null }
        val strip = a.findViewById<View>(R.id.honor_strip)!!
        click(strip, "الأسبوع")
        await { shows(strip, " يوم") }
        // After switching to the week, the line ends in " · N يوم" with N from 1 to 7.
        assertTrue(text(strip, " يوم")!!.text.matches(Regex(".* · [1-7] يوم")))
    }

    @Test
    fun contactFormChecksItsFieldsAndSends() {
        val a = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        val r = root(a)
        Screens.type(r, "رسالتك", "السلام عليكم")
        click(r, "إرسال")
        // No await here: the email check runs on the click itself, before any request is made.
        assertTrue(shows(r, "اكتب بريدك الإلكتروني بشكل صحيح"))
        Screens.type(r, "بريدك", "c@mail.example")
        click(r, "إرسال")
        await { shows(r, "وصلتنا رسالتك") }
    }

    @Test
    fun theApkIsSharedAsAFileThroughTheProvider() {
        val a = Robolectric.buildActivity(FollowActivity::class.java).setup().get()
        // Robolectric installs no APK file: one stands at the path the package manager names
        java.io.File(a.applicationInfo.sourceDir).run { parentFile?.mkdirs(); if (!exists()) writeText("apk") }
        // share returns true once it started a chooser; the chooser carries the ACTION_SEND intent
        // in EXTRA_INTENT.
        assertTrue(ApkShare.share(a))
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertFalse(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM) == null)
    }
}
