/*
 * The account owner's own profile, built from views. onCreate lays out three parts: the header box
 * that loadServerProfile fills from /me (name, id, code, points, the dua, and the age, gender and
 * country card, each tappable to change), with a retry row when loading fails; links to the
 * owner's other pages; and the owner's posts with a compose button and long-press delete. The
 * composer's photo pick comes back through onActivityResult.
 */
package com.elmetia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.remote.UsersApi
import com.elmetia.app.util.Num
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.json.JSONObject

class ProfileActivity : AppCompatActivity() {

    private lateinit var postsCol: LinearLayout
    private var quota: TextView? = null
    private var pub: String? = null
    private var name: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Font setup failures are swallowed so the screen still opens with the default typeface.
        try { applyAppFont(this) } catch (_: Throwable) {}
        // Without an account there is no profile: the account screen comes instead.
        if (!UsersApi.isRegistered(this)) {
            startActivity(Intent(this, AccountActivity::class.java)); finish(); return
        }
        val d = resources.displayMetrics.density
        val dp = ProfileDp(d)
        val ink = Ink.onSurface(this)
        val softInk = Ink.soft(this)
        val gold = 0xFFD4AF37.toInt()
        // Resolves the theme's background colour into the TypedValue and keeps its data. It paints
        // the root and is passed down unchanged through every header load and reload.
        val ground = TypedValue().also { theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(ground)
            setPadding(dp(18f), dp(20f), dp(18f), dp(96f))
        }
        // The header container sits first in root and is cleared and refilled by each load, so
        // reloads keep the header above the links.
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(box)

        // links to the owner's other pages
        val linkDp = LinkDp(d)
        // The Intent is built only when the button is tapped, so pub and name are read then and
        // reflect the latest loaded header. runCatching drops any failure from startActivity
        // without a message.
        fun link(label: String, open: () -> Intent) = root.addView(GlassButton(this).apply {
            text = label; textSize = 15f; minHeight = linkDp(48f)
            setOnClickListener { runCatching { startActivity(open()) } }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = linkDp(8f) })
        // Before the first header load succeeds, pub is still null and is passed as such.
        link("صفحتي كما يراها الناس") {
            Intent(this, PublicProfileActivity::class.java)
                .putExtra(PublicProfileActivity.EXTRA_PUB, pub).putExtra(PublicProfileActivity.EXTRA_NAME, name)
        }
        link("نقاطي") { Intent(this, PointsActivity::class.java) }
        link("أصدقائي") { Intent(this, FriendsActivity::class.java) }
        link("تعديل الملف الشخصي") { Intent(this, ProfileEditActivity::class.java).putExtra("pe_name", name) }
        link("المحظورون") { Intent(this, BlockedActivity::class.java) }
        link("الحساب وكلمة السر") { Intent(this, AccountActivity::class.java) }

        // own posts
        val postDp = PostDp(d)
        root.addView(TextView(this).apply {
            text = "منشوراتي"; textSize = 18f; setTextColor(ink); typeface = Typeface.DEFAULT_BOLD
            setPadding(0, postDp(20f), 0, postDp(4f))
        })
        root.addView(GlassButton(this).apply {
            text = "منشور جديد"; textSize = 15f; minHeight = postDp(48f)
            setOnClickListener { composePost() }
        }, LinearLayout.LayoutParams(-1, -2))
        // Starts empty; only loadMyPosts fills it, once the quota reply arrives.
        quota = TextView(this).apply { textSize = 12.5f; setTextColor(softInk); gravity = Gravity.CENTER }
        root.addView(quota)
        postsCol = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // postsCol is not added to root here; it is handed to PostWindow.attach together with
        // root.
        PostWindow.attach(root, postsCol, postDp)

        setContentView(ScrollView(this).apply { addView(root) })
        // Called after setContentView; the first posts load is chained from the first successful
        // header load, not started here.
        loadServerProfile(box, dp, ink, softInk, gold, ground)
    }

    /** The header from /me; on failure a line and a retry button that loads again. */
    fun loadServerProfile(box: LinearLayout, dp: (Float) -> Int, ink: Int, softInk: Int, gold: Int, ground: Int) {
        box.removeAllViews()
        box.addView(TextView(this).apply { text = "بيحمّل…"; setTextColor(softInk); gravity = Gravity.CENTER })
        // The /me request runs off the main thread, and every view change is posted back with
        // runOnUiThread.
        Thread {
            // Any exception becomes null, handled the same as an unusable reply.
            val me = runCatching { UsersApi.me(this) }.getOrNull()
            runOnUiThread {
                // The reply can arrive after the user has left, so a finishing or destroyed
                // activity gets no view changes.
                if (isFinishing || isDestroyed) return@runOnUiThread
                box.removeAllViews()
                // A reply counts as usable only if it has pub or name; for example an empty JSON
                // object gets the error line and retry button.
                if (me == null || (!me.has("pub") && !me.has("name"))) {
                    box.addView(TextView(this).apply {
                        text = "تعذّر تحميل ملفك. تحقّق من الاتصال."; setTextColor(ink); gravity = Gravity.CENTER
                    })
                    box.addView(GlassButton(this).apply {
                        text = "أعد المحاولة"; minHeight = dp(48f)
                        // The retry object gets the same box, sizing and colours, so a retry
                        // rebuilds the same header in place.
                        setOnClickListener(RetryServerProfile(
                            this@ProfileActivity, box, dp, ink, softInk, gold, ground).let { retry -> View.OnClickListener { retry() } })
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8f) })
                    return@runOnUiThread
                }
                header(box, me, dp, ink, softInk, gold, ground)
                // pub is set only while it is still null, so later header reloads never refetch
                // posts. If clean and pubId both give null, pub stays null, loadMyPosts returns at
                // once, and the next successful load tries again.
                if (pub == null) { pub = UsersApi.clean(me.optString("pub", "")) ?: UsersApi.pubId(this); loadMyPosts() }
            }
        }.start()
    }

    private fun header(box: LinearLayout, me: JSONObject, dp: (Float) -> Int, ink: Int, softInk: Int, gold: Int, ground: Int) {
        // Each call appends its TextView to box and also returns it, so callers can still set a
        // typeface or listener. The header lines therefore appear in call order.
        fun line(t: String, size: Float, color: Int) = TextView(this).apply {
            text = t; textSize = size; setTextColor(color); gravity = Gravity.CENTER
            setPadding(0, dp(3f), 0, dp(3f)); box.addView(this)
        }
        // Refreshed on every load; the link lambdas read it when tapped.
        name = UsersApi.clean(me.optString("name", "")) ?: ""
        // The placeholder is only displayed; name itself stays empty.
        line(name.ifEmpty { "بدون اسم" }, 22f, ink).typeface = Typeface.DEFAULT_BOLD
        // Uses the same fallback as pub in loadServerProfile. Returning true from the long-press
        // listener consumes the press.
        val id = UsersApi.clean(me.optString("pub", "")) ?: UsersApi.pubId(this)
        if (id != null) line("المعرّف: $id", 12.5f, softInk).setOnLongClickListener {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("id", id))
            Toast.makeText(this, "اتنسخ المعرّف.", Toast.LENGTH_SHORT).show(); true
        }
        // The code line is added only when clean returns non-null.
        UsersApi.clean(me.optString("code", ""))?.let { line("كودك: $it", 15f, gold).typeface = Typeface.DEFAULT_BOLD }
        line("${Num.ar(me.optInt("points", 0))} نقطة", 18f, gold)
        val dua = UsersApi.clean(me.optString("dua", ""))
        // Text and colour switch together: the stored dua in ink, or a prompt in the soft colour.
        line(if (dua != null) "دعاؤك: $dua" else "اكتب دعاءك المفضّل", 14f, if (dua != null) ink else softInk)
            .setOnClickListener {
                // Input is capped at 200 characters. Like every edit below, it goes through send,
                // which rebuilds the header only on success.
                ask("دعاؤك", dua ?: "", InputType.TYPE_CLASS_TEXT, 200) { t ->
                    send({ UsersApi.setDua(this, t) }, box, dp, ink, softInk, gold, ground)
                }
            }
        // 0 stands for no age, so the age dialog then opens empty.
        val age = me.optInt("age", 0)
        val showAge = me.optBoolean("show_age", false)
        val gender = UsersApi.clean(me.optString("gender", "")) ?: ""
        val reload = { loadServerProfile(box, dp, ink, softInk, gold, ground) }
        val onAge = {
            ask("السن", if (age > 0) age.toString() else "", InputType.TYPE_CLASS_NUMBER, 3) { t ->
                val a = t.toIntOrNull() ?: 0
                if (a > 0) send({ UsersApi.profileSet(this, null, null, a, showAge, null) }, box, dp, ink, softInk, gold, ground)
            }
        }
        // Index 1 maps to female and anything else to male. The trailing Unit makes this lambda ()
        // -> Unit like the other two handlers.
        val onGender = {
            MaterialAlertDialogBuilder(this).setTitle("النوع").setItems(arrayOf("ذكر", "أنثى")) { _, i ->
                send({ UsersApi.setGender(this, if (i == 1) "female" else "male") }, box, dp, ink, softInk, gold, ground)
            }.show(); Unit
        }
        val onCountry = {
            ask("الدولة بحرفين (مثل EG)", UsersApi.clean(me.optString("country", "")) ?: "", InputType.TYPE_CLASS_TEXT, 2) { t ->
                if (t.length == 2) send({ UsersApi.setCountry(this, t) }, box, dp, ink, softInk, gold, ground)
            }
        }
        val card = ProfileExtraCard.build(this, ink, onAge, onGender, onCountry) {
            // Menu index 0 to 2 runs the matching handler; index 3, or any other, reloads the
            // header.
            MaterialAlertDialogBuilder(this).setItems(arrayOf("السن", "النوع", "البلد", "تحديث")) { _, i ->
                when (i) { 0 -> onAge(); 1 -> onGender(); 2 -> onCountry(); else -> reload() }
            }.show()
        }
        // A country that countryAr cannot name is shown as an empty string.
        ProfileExtraCard.fill(card, age, gender, UsersApi.countryAr(me.optString("country", "")) ?: "", softInk)
        box.addView(card.box, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
    }

    /** A one-field dialog; [done] gets the trimmed text. */
    private fun ask(title: String, value: String, type: Int, max: Int, done: (String) -> Unit) {
        val et = EditText(this).apply {
            // LengthFilter stops typing at max characters, so callers see at most that many before
            // trimming.
            inputType = type; setText(value); filters = arrayOf(InputFilter.LengthFilter(max))
        }
        MaterialAlertDialogBuilder(this).setTitle(title).setView(et)
            .setPositiveButton("حفظ") { _, _ -> done(et.text.toString().trim()) }
            .setNegativeButton("إلغاء", null).show()
    }

    /** Sends a change, then reloads the header; a failure shows the server's words. */
    private fun send(call: () -> UsersApi.Reply, box: LinearLayout, dp: (Float) -> Int,
                     ink: Int, softInk: Int, gold: Int, ground: Int) {
        Thread {
            // A thrown call becomes null, which shows the generic toast, as does a failed reply
            // with no message.
            val r = runCatching { call() }.getOrNull()
            runOnUiThread {
                // Only ok == true reloads, and loadServerProfile makes its own finishing check
                // before touching views.
                if (r?.ok == true) loadServerProfile(box, dp, ink, softInk, gold, ground)
                else Toast.makeText(this, r?.message ?: "تعذّر الحفظ الآن، أعد المحاولة.", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    fun composePost() {
        val dp = ComposePostDp(this)
        // Posts reload only when something was posted; the padding is applied whether or not a
        // post was made.
        PostComposer.show(this) { posted, _ ->
            if (posted) loadMyPosts()
            postsCol.setPadding(0, dp(6f), 0, 0)
        }
    }

    /** The owner's posts, newest as the server orders them; long-press deletes one. */
    fun loadMyPosts() {
        // Without a known pub nothing loads, and the list and quota keep their current contents.
        val p = pub ?: return
        val dp = MyPostsDp(this)
        Thread {
            val arr = runCatching { UsersApi.ppostsFor(this, p) }.getOrNull()
            // Both requests run one after the other on the same thread, and each may fail on its
            // own; the list can still draw when the quota fails.
            val q = runCatching { UsersApi.ppostQuota(this) }.getOrNull()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Text is shown only when the quota reply has "left"; for example left 2 and limit
                // 5 read as 2 of 5. Otherwise the line is cleared.
                quota?.text = if (q != null && q.has("left")) "باقي لك اليوم ${q.optInt("left")} من ${q.optInt("limit")} منشورات" else ""
                // Clearing first keeps reloads from stacking duplicate cards.
                postsCol.removeAllViews()
                for (i in 0 until (arr?.length() ?: 0)) {
                    // Entries that are not objects, or whose text clean turns into null, are
                    // skipped without a card.
                    val o = arr?.optJSONObject(i) ?: continue
                    val txt = UsersApi.clean(o.optString("text", "")) ?: continue
                    val pid = UsersApi.clean(o.optString("pid", ""))
                    val card = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        Bubble.apply(this, Bubble.isDark(this@ProfileActivity))
                        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12f) }
                        // Posts without a pid get no long-press, so they cannot be deleted from
                        // here.
                        if (pid != null) setOnLongClickListener { confirmDelete(pid); true }
                    }
                    card.addView(TextView(this).apply { text = txt; textSize = 14f })
                    UsersApi.clean(o.optString("img", ""))?.let { url ->
                        val iv = ImageView(this).apply {
                            layoutParams = LinearLayout.LayoutParams(-1, dp(150f)).apply { topMargin = dp(6f) }
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                        card.addView(iv)
                        // The width passed to PostImage.load is the screen width less dp(48f).
                        PostImage.load(url, iv, resources.displayMetrics.widthPixels - dp(48f))
                    }
                    // A missing reaction count is passed as -1.
                    card.addView(PostActions.row(this, pid, o.optInt("reacts", -1), true, txt,
                        o.optString("my_kind", ""), o.optJSONObject("reacts_by")))
                    postsCol.addView(card)
                }
                // A failed load shows the error text. A successful reply whose entries were all
                // skipped shows the no-posts text.
                if (postsCol.childCount == 0) postsCol.addView(TextView(this).apply {
                    text = if (arr == null) "تعذّر تحميل منشوراتك." else "لا توجد منشورات بعد."
                    gravity = Gravity.CENTER; setPadding(0, dp(8f), 0, 0)
                })
                PostWindow.fit(postsCol)
            }
        }.start()
    }

    private fun confirmDelete(pid: String) {
        MaterialAlertDialogBuilder(this).setMessage("حذف هذا المنشور؟")
            .setPositiveButton("احذف") { _, _ ->
                Thread {
                    // The delete runs off the main thread; a thrown call becomes null and shows
                    // the generic toast.
                    val r = runCatching { UsersApi.deletePpost(this, pid) }.getOrNull()
                    runOnUiThread {
                        if (r?.ok != true)
                            Toast.makeText(this, r?.message ?: "تعذّر الحذف الآن، أعد المحاولة.", Toast.LENGTH_SHORT).show()
                        // The list reloads whether or not the delete worked, so it shows what the
                        // server now holds.
                        loadMyPosts()
                    }
                }.start()
            }
            .setNegativeButton("إلغاء", null).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first; every result is then forwarded to PostComposer, which handles the
        // composer's photo pick.
        PostComposer.onActivityResult(this, requestCode, resultCode, data)
    }

    companion object {
        /** dp to pixels at density [d], truncated. */
        fun onCreateDp(d: Float, v: Float): Int = (v * d).toInt()
    }
}
