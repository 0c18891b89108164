/*
 * Simulates two phones on one Robolectric device by snapshotting and restoring the preference
 * files in files and the AndroidKeyStore entries for each account. Before each test, Alice and Bob
 * register and open a chat, which publishes their device keys, Bob behind a password. Tests switch
 * phones with use, then drive ThreadActivity and MessagesActivity against the stub server. They
 * check decrypted text, unread counts, key-change notices and deletion. They also check push
 * notifications, FCM token bookkeeping and chat backgrounds.
 */
package com.elmetia.app.messages

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.widget.EditText
import com.elmetia.app.ui.FriendsActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File
import android.app.NotificationManager
import android.graphics.Bitmap
import android.widget.ImageView
import com.elmetia.app.crypto.DmErrors
import org.robolectric.shadows.ShadowAlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.R
import com.elmetia.app.push.PushService
import com.elmetia.app.remote.Dm
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.ui.MessagesActivity
import com.elmetia.app.ui.ThreadActivity
import com.elmetia.stub.StubServer
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.KeyStore

/** Two accounts, each with its own device state, talking through the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val c = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Lazy, so the keystore is loaded only on first use; load(null) must run before entries can be
     * read.
     */
    private val ks by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }
    /**
     * The preference files that make up one phone; other files such as push_state are shared by
     * both phones.
     */
    private val files = listOf("users_api", "install_ping", "dm_e2e")

    /** One phone: its preference files and its Keystore entries. */
    private class Phone(var prefs: Map<String, Map<String, *>>, var keys: Map<String, KeyStore.PrivateKeyEntry>, val pub: String)

    /**
     * The phone whose state is currently live in the preferences and keystore; it stays null until
     * the first signUp.
     */
    private var current: Phone? = null

    private lateinit var alice: Phone
    private lateinit var bob: Phone

    @Before
    fun twoAccounts() {
        StubServer.start()
        alice = signUp("Alice", null)
        bob = signUp("Bob", BOB_PASSWORD)
    }

    /** A new account; opening a chat publishes this device's keys, asking first for a password the account has. */
    private fun signUp(name: String, password: String?): Phone {
        // Wipes the live state so the new account starts as a fresh phone with no keys.
        for (f in files) c.getSharedPreferences(f, 0).edit().clear().commit()
        for (a in ks.aliases().toList()) ks.deleteEntry(a)
        assertTrue(UsersApi.register(c, name, null, 30, "male").ok)
        if (password != null) assertTrue(UsersApi.setPassword(c, password).ok)
        // Remembered so the password prompt can be told apart as a newly shown dialog.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // The chat is opened only to trigger key publishing; "-" names no account.
        Robolectric.buildActivity(ThreadActivity::class.java, Intent(c, ThreadActivity::class.java).putExtra("peer_id", "-")).setup()
        if (password != null) {
            waitFor { ShadowAlertDialog.getLatestAlertDialog() != before }
            val d = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(d).view as EditText).setText(password)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Keys are published once Dm.registered turns true.
        waitFor { Dm.registered(c) }
        return save().also { current = it }
    }

    /**
     * HashMap copies each preference map, so later writes to the live files leave the snapshot
     * unchanged.
     */
    private fun save() = Phone(files.associateWith { HashMap(c.getSharedPreferences(it, 0).all) },
        ks.aliases().toList().associateWith { ks.getEntry(it, null) as KeyStore.PrivateKeyEntry }, UsersApi.pubId(c)!!)

    /** Puts the phone in hand down, with what it learnt meanwhile, and picks up [p]. */
    private fun use(p: Phone) {
        // Saves the outgoing phone's latest state into its Phone first, so what it learnt, such as
        // pinned keys, is kept.
        current?.let { save().run { it.prefs = prefs; it.keys = keys } }
        current = p
        for ((f, m) in p.prefs) {
            val e = c.getSharedPreferences(f, 0).edit().clear()
            // Only String, Boolean, Int and Long values are restored; values of any other type are
            // dropped.
            for ((k, v) in m) when (v) {
                is String -> e.putString(k, v); is Boolean -> e.putBoolean(k, v)
                is Int -> e.putInt(k, v); is Long -> e.putLong(k, v)
            }
            e.commit()
        }
        for (a in ks.aliases().toList()) ks.deleteEntry(a)
        // Keys are restored with their certificate chains under the same aliases.
        for ((a, e) in p.keys) ks.setKeyEntry(a, e.privateKey, null, e.certificateChain)
    }

    private fun waitFor(what: () -> Boolean) {
        // 20-second deadline; the condition is tested before each idle.
        val end = System.currentTimeMillis() + 20000
        while (!what()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Collects the text of every TextView in depth-first order; other leaf views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun thread(with: Phone, name: String) = Robolectric.buildActivity(ThreadActivity::class.java,
        Intent(c, ThreadActivity::class.java).putExtra("peer_id", with.pub).putExtra("peer_name", name)).setup().get()

    private fun rows(a: Activity) = texts(a.findViewById<View>(R.id.thread_list)!!)

    /** Long-presses the bubble holding [text] and returns the delete dialog. */
    private fun askDelete(a: Activity, text: String): AlertDialog {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // Needs an exact text match; the long press goes to the bubble, the text's parent.
        find(a.findViewById(R.id.thread_list)!!) { it is TextView && it.text.toString() == text }!!.let { (it.parent as View).performLongClick() }
        // check fails if the long press opened no new dialog.
        return ShadowAlertDialog.getLatestAlertDialog().also { check(it != before) }
    }

    /**
     * Pre-order search that returns the first view matching p.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }

    private fun say(a: ThreadActivity, text: String) {
        a.findViewById<TextView>(R.id.thread_input)!!.text = text
        a.findViewById<View>(R.id.thread_send)!!.performClick()
        // The send is done once the text shows in the list.
        waitFor { text in texts(a.findViewById<View>(R.id.thread_list)!!) }
    }

    @Test
    fun twoAccountsReadEachOthersMessagesAndTheServerSeesNoText() {
        use(alice)
        say(thread(bob, "Bob"), "السلام عليكم")
        use(bob)
        val list = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        val cards = list.findViewById<ViewGroup>(R.id.msg_list)!!
        waitFor { "جديدة" in texts(cards) }
        cards.getChildAt(0).performClick()
        // Opens the chat through the intent the card started.
        val b = Robolectric.buildActivity(ThreadActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        waitFor { "السلام عليكم" in rows(b) }
        // Reading the chat marks it read on the server, so the badge goes.
        waitFor { UsersApi.threads(c)!!.getJSONObject(0).getInt("unread") == 0 }
        say(b, "وعليكم السلام")
        use(alice)
        val a = thread(bob, "Bob")
        waitFor { "وعليكم السلام" in texts(a.findViewById<View>(R.id.thread_list)!!) }
        // The server only ever held sealed envelopes.
        assertFalse(UsersApi.thread(c, bob.pub).toString().contains("السلام"))
    }

    @Test
    fun clearingAllMyMessagesEmptiesOnlyMyList() {
        use(alice)
        // send yields null on success; on failure it returns an error text, as the check further
        // down shows.
        assertNull(Dm.send(c, bob.pub, Dm.Outgoing("مرحبا", "text", null, null, null)))
        val list = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        waitFor { "Bob" in texts(list.findViewById<View>(R.id.msg_list)!!) }
        find(list.window.decorView) { it is TextView && it.text.toString() == "امسح كل رسايلي" }!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { list.findViewById<TextView>(R.id.msg_empty)!!.text.toString() == "لا توجد رسائل بعد." }
        use(bob)
        // Bob's thread list still has its one thread, since clearing affected only Alice's.
        assertEquals(1, UsersApi.threads(c)!!.length())
    }

    /** Bob's phone makes itself a new key under the same device id. */
    private fun newBobKey() {
        use(bob)
        for (a in ks.aliases().toList()) ks.deleteEntry(a)
        // Deleting the keystore entries forces Dm.register to create a new key, which needs Bob's
        // password.
        assertTrue(Dm.register(c, BOB_PASSWORD).ok)
    }

    @Test
    fun aChangedDeviceKeyRaisesTheNoticeUntilTheSafetyNumberIsConfirmed() {
        use(alice)
        say(thread(bob, "Bob"), "أول رسالة")
        use(bob)
        say(thread(alice, "Alice"), "رد بالمفتاح القديم")
        newBobKey()
        use(alice)
        val a = thread(bob, "Bob")
        say(a, "بعد التغيير")
        waitFor { texts(a.findViewById<View>(R.id.thread_list)!!).any { it.startsWith("مفاتيح Bob اتغيرت") } }
        // The key-change notice is the first row of the list.
        val notice = (a.findViewById<ViewGroup>(R.id.thread_list)!!).getChildAt(0)
        val before = ShadowAlertDialog.getLatestAlertDialog()
        notice.performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != before }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Computed on Alice's phone from Bob's current device list.
        val mine = Dm.safetyNumber(c, bob.pub, Dm.peerDevices(c, bob.pub))!!
        assertTrue(shadowOf(d).message.toString().contains(mine))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { texts(a.findViewById<View>(R.id.thread_list)!!).none { it.startsWith("مفاتيح") } }
        // The confirmed key stays pinned: the next key fetch and thread load, old reply included, raise nothing.
        say(a, "بعد التأكيد")
        assertTrue(texts(a.findViewById<View>(R.id.thread_list)!!).none { it.startsWith("مفاتيح") })
        // Bob's new device reads what came after the change; the old copy was not sealed for it.
        use(bob)
        val b = thread(alice, "Alice")
        waitFor { "بعد التغيير" in texts(b.findViewById<View>(R.id.thread_list)!!) }
        // Bob's reply sealed for his old key cannot be opened now, so its row shows the fallback
        // text.
        assertTrue(texts(b.findViewById<View>(R.id.thread_list)!!).contains("تعذّر عرض الرسالة ده."))
        // Both sides compute the same number.
        assertEquals(Dm.safetyNumber(c, alice.pub, Dm.peerDevices(c, alice.pub)), mine)
        // A later change of the confirmed key raises the notice again.
        newBobKey()
        use(alice)
        val again = thread(bob, "Bob")
        say(again, "بعد التغيير التاني")
        waitFor { texts(again.findViewById<View>(R.id.thread_list)!!).any { it.startsWith("مفاتيح Bob اتغيرت") } }
    }

    @Test
    fun anImageArrivesSealedAndOnlyTheSenderDeletesForBoth() {
        use(alice)
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        assertNull(Dm.send(c, bob.pub, Dm.Outgoing("صورة", "image", "p.png", "image/png", png)))
        assertNull(Dm.send(c, bob.pub, Dm.Outgoing("تتمسح", "text", null, null, null)))
        use(bob)
        val b = thread(alice, "Alice")
        waitFor { imageIn(b.findViewById<View>(R.id.thread_list)!!) && "تتمسح" in rows(b) }
        // The receiver may only delete his own copy.
        assertEquals(1, shadowOf(askDelete(b, "تتمسح")).items.size)
        // Sending to an unknown account returns the peer-not-ready fallback text.
        assertEquals(DmErrors.fallback(DmErrors.PEER_NOT_READY), Dm.send(c, "nobody", Dm.Outgoing("x", "text", null, null, null)))
        use(alice)
        val a = thread(bob, "Bob")
        waitFor { "تتمسح" in rows(a) }
        shadowOf(askDelete(a, "تتمسح")).clickOnItem(1)
        waitFor { "تتمسح" !in rows(a) }
        use(bob)
        assertFalse(Dm.openThread(c, UsersApi.thread(c, alice.pub)!!, alice.pub).any { it.text == "تتمسح" })
    }

    /**
     * True if v or any view below it is an ImageView.
     */
    private fun imageIn(v: View): Boolean = v is ImageView || v is ViewGroup && (0 until v.childCount).any { imageIn(v.getChildAt(it)) }

    @Test
    fun aPushedMessageNotifiesAndOpensTheChat() {
        val s = Robolectric.buildService(PushService::class.java).create().get()
        s.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("type" to "msg", "sender" to bob.pub, "name" to "Bob")).build())
        // The message notification is looked up under id 7711, and friend requests under 7712
        // below.
        val n = shadowOf(c.getSystemService(NotificationManager::class.java)).getNotification(7711)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(ThreadActivity::class.java.name, open.component?.className)
        assertEquals(bob.pub, open.getStringExtra("peer_id"))
        s.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("type" to "friend_request", "name" to "Bob")).build())
        val friends = shadowOf(shadowOf(c.getSystemService(NotificationManager::class.java)).getNotification(7712).contentIntent).savedIntent
        assertEquals(FriendsActivity::class.java.name, friends.component?.className)
        assertEquals("requests", friends.getStringExtra("friends_mode"))
    }

    @Test
    fun aNewFcmTokenIsKeptAsSentOnlyOnceTheServerTookIt() {
        use(alice)
        val s = Robolectric.buildService(PushService::class.java).create().get()
        val sent = c.getSharedPreferences("push_state", 0)
        s.onNewToken("tok-1")
        // The token is recorded as sent once the server accepted it.
        assertEquals("tok-1", sent.getString("sent_token", null))
        // An id the server doesn't know: nothing is recorded, so the next start tries again.
        c.getSharedPreferences("users_api", 0).edit().putString("secret_id", "unknown").commit()
        s.onNewToken("tok-2")
        assertEquals("tok-1", sent.getString("sent_token", null))
    }

    @Test
    fun aBackgroundChosenForAllChatsShowsBehindAChat() {
        use(alice)
        val list = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        find(list.window.decorView) { it is TextView && it.text.toString() == "خلفية الرسايل" }!!.performClick()
        val menu = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The first menu row picks a photo for all chats, which starts a picker for a result.
        shadowOf(menu.listView).performItemClick(0)
        val pick = shadowOf(list).nextStartedActivityForResult
        val photo = File(c.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The chosen photo is saved as chatbg/all.jpg in the files directory.
        waitFor { File(c.filesDir, "chatbg/all.jpg").length() > 0 }
        val root = thread(bob, "Bob").findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The chat's content root gets a layered background built from that photo.
        assertTrue(root.background is LayerDrawable)
    }

    private companion object {
        /**
         * Used both at sign-up and when Bob's phone re-registers with a new key.
         */
        const val BOB_PASSWORD = "bob-secret-1"
    }
}
