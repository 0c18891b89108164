/*
 * Tests the owner screens against StubServer. Each activity is built with Robolectric and filled
 * in through EditTexts found by hint and buttons found by text, and its background requests are
 * awaited with the package's waitFor. Before each test the stub is started and pack_all is set in
 * the activation preferences. Every test but the first pairs with the stub's code first, and
 * results are read back through OwnerPublish.
 */
package com.elmetia.app.settings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.R
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.app.ui.ConfigAdminActivity
import com.elmetia.app.ui.ContactInboxActivity
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.ui.MessagesAdminActivity
import com.elmetia.app.ui.SettingsSectionActivity
import com.elmetia.app.ui.WallpaperAdminActivity
import com.elmetia.app.util.Servers
import com.elmetia.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OwnerToolsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Finds the first EditText under this view whose hint matches. Unlike byText it also looks
     * inside views that are not visible.
     */
    private fun View.byHint(hint: String) = all().filterIsInstance<EditText>().firstOrNull { it.hint == hint }

    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle runs whatever the positive button's click posted to the main looper before the
        // caller checks the result.
        idle()
    }

    @Before
    fun granted() {
        StubServer.start()
        // test code sets the granted state, the way Activation stores a granted pack
        ctx.getSharedPreferences("activation", Context.MODE_PRIVATE).edit().putBoolean("pack_all", true).commit()
    }

    /**
     * The test fails at once if pairing with the stub's code does not succeed.
     */
    private fun paired() = assertTrue(OwnerPublish.pair(ctx, StubServer.PAIR_CODE).ok)

    @Test
    fun panelIconArmsTheHoldThatOpensTheOwnerPanelWhichPairsAndPublishes() {
        // Launching MainActivity through the OwnerPanelAlias component is expected to arm the
        // hold; until that hold completes, the About section's owner box stays GONE.
        val alias = ComponentName(ctx.packageName, "${ctx.packageName}.OwnerPanelAlias")
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setComponent(alias)).setup()
        val a = Robolectric.buildActivity(SettingsSectionActivity::class.java, Intent(ctx, SettingsSectionActivity::class.java)
            .putExtra(SettingsSectionActivity.EXTRA_SECTION, SettingsSectionActivity.SECTION_ABOUT)).setup().get()
        idle()
        val box = a.findViewById<ViewGroup>(R.id.remote_owner_box)!!
        assertEquals(View.GONE, box.visibility)
        // A lone ACTION_DOWN with no UP, followed by 7 s of looper time, is a long hold on the
        // title. The owner box must then be shown.
        a.findViewById<View>(R.id.remote_title)!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(View.VISIBLE, box.visibility)
        // The pairing form is used only when its button is shown. The test then waits for the
        // button text that replaces it once pairing succeeds.
        if (box.byText("ربط هذا الجهاز") != null) {
            box.byHint("كود الربط")!!.setText(StubServer.PAIR_CODE)
            box.byText("ربط هذا الجهاز")!!.performClick()
            assertTrue(waitFor { box.byText("إعادة ربط هذا الجهاز") != null })
        }
        box.byHint("العنوان")!!.setText("تجربة المالك")
        box.byHint("نص الرسالة")!!.setText("نص تجربة المالك")
        box.byText("نشر الرسالة")!!.performClick()
        assertTrue(waitFor { OwnerPublish.listMessages()?.toString()?.contains("تجربة المالك") == true })
    }

    @Test
    fun configAdminSavesTheEditedConfigToThePublishServer() {
        paired()
        val a = Robolectric.buildActivity(ConfigAdminActivity::class.java).setup().get()
        assertTrue(waitFor { a.root().byText("عدّل ثم اضغط «حفظ ونشر».") != null })
        val ed = a.root().all().filterIsInstance<EditText>().first()
        // Only brandLine is set in the loaded JSON; every other key is saved back as it was
        // loaded.
        ed.setText(JSONObject(ed.text.toString()).put("brandLine", "سطر المالك").toString())
        a.root().byText("حفظ ونشر")!!.performClick()
        // Saving asks for confirmation in an AlertDialog, which positive() accepts.
        positive()
        assertTrue(waitFor { a.root().byText("تم الحفظ. تصل الهواتف عند الفحص القادم.") != null })
        assertEquals("سطر المالك", OwnerPublish.getConfig()!!.optString("brandLine"))
    }

    @Test
    fun messagesAdminPublishesAndListsTheMessage() {
        paired()
        val a = Robolectric.buildActivity(MessagesAdminActivity::class.java).setup().get()
        a.root().byHint("عنوان الرسالة")!!.setText("رسالة مجدولة")
        a.root().byHint("نص الرسالة")!!.setText("نصها")
        a.root().byText("نشر الرسالة")!!.performClick()
        // The wait needs both the published notice and the end of the loading label, so the list
        // has reloaded. The title must then appear as a plain TextView, not only in the input
        // field.
        assertTrue(waitFor { a.root().byText("تم النشر.") != null && a.root().byText("جارٍ التحميل…") == null })
        assertTrue(a.root().all().any { it is android.widget.TextView && it !is EditText && it.text.toString() == "رسالة مجدولة" })
    }

    @Test
    fun wallpaperAdminAddsACategoryAndPublishesTheIndex() {
        paired()
        val a = Robolectric.buildActivity(WallpaperAdminActivity::class.java).setup().get()
        assertTrue(waitFor { a.root().byText("إضافة قسم جديد") != null })
        a.root().byText("إضافة قسم جديد")!!.performClick()
        val d = ShadowDialog.getLatestDialog().window!!.decorView
        d.byHint("معرّف لاتيني (مثال: winter)")!!.setText("winter")
        d.byHint("الاسم الظاهر (مثال: أجواء الشتاء)")!!.setText("أجواء الشتاء")
        positive()
        // The publish button carries the label that marks pending changes once the new category
        // exists.
        a.root().byText("نشر التغييرات (لديك تعديلات)")!!.performClick()
        assertTrue(waitFor { a.root().byText("تم النشر. تصل الأجهزة مع المزامنة القادمة.") != null })
        assertEquals("winter", OwnerPublish.getWallpapers()!!.getJSONArray("categories").getJSONObject(0).getString("id"))
    }

    @Test
    fun contactInboxListsAMessageAndDeletesIt() {
        paired()
        val body = JSONObject().put("name", "سائل").put("email", "a@b.example").put("msg", "سؤال عن التطبيق").toString()
        // Posts a contact message straight to the relay's /contact path through Servers.url and
        // expects HTTP 200, so the inbox has a message to list.
        assertEquals(200, OwnerPublish.HttpsPost().post(Servers.url("https://contact-relay.example") + "/contact", body.toByteArray(), emptyMap()).first)
        val a = Robolectric.buildActivity(ContactInboxActivity::class.java).setup().get()
        assertTrue(waitFor { a.root().byText("سؤال عن التطبيق") != null })
        (a.root().byText("سؤال عن التطبيق")!!.parent as View).byText("حذف الرسالة")!!.performClick()
        // The delete button sits beside the message text in the same parent. Confirming deletion
        // must clear both the loading label and the message.
        positive()
        assertTrue(waitFor { a.root().byText("جاري التحميل…") == null && a.root().byText("سؤال عن التطبيق") == null })
    }
}
