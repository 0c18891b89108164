/*
 * Builds a screen in code for writing, scheduling, editing and stopping owner messages. The form
 * fields and the single-choice checkbox groups write into activity fields (kind, window,
 * publicSend, editId). publish reads those fields, parses the optional time and sends the request
 * through OwnerPublish on a background thread. refreshList loads the current messages the same way
 * and builds one row per message through addMessageRow. A row's edit button loads that message
 * into the form and sets editId, and its stop button sends a stop request for the message id.
 */
package com.elmetia.app.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.data.Activation
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.app.util.CrashGuard

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * شاشة رسائل المالك: إنشاء رسالة وجدولتها وتعديلها وإيقافها.
 * متاحة فقط بعد التفعيل الكامل.
 */
class MessagesAdminActivity : AppCompatActivity() {

    /**
     * Key of the selected message type; the starting value "notice" is why that checkbox alone
     * starts checked.
     */
    private var kind = "notice"
    /**
     * Key of the selected time window, sent with every publish; defaults to "any".
     */
    private var window = "any"
    private var publicSend = false   // false = تجريبي | true = عام
    private lateinit var listBox: LinearLayout
    /**
     * Read at the start of each publish and cleared only after a publish succeeds, so a failed
     * edit can be retried with the same id.
     */
    private var editId = ""          // غير فارغ => وضع التعديل (يعيد النشر بنفس id)
    private lateinit var fTitle: EditText
    private lateinit var fBody: EditText
    private lateinit var fLink: EditText
    private lateinit var fAt: EditText
    private lateinit var fSound: EditText
    private lateinit var result: TextView
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashGuard.install(this)
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        // Returns before any view is built, so every lateinit field stays unset when activation
        // "all" is missing.
        if (!Activation.has(this, "all")) { finish(); return }
        // Converts dp to pixels; at density 2.0, 24 dp of padding becomes 48 px.
        val dp = resources.displayMetrics.density

        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())
        }
        val scroll = ScrollView(this).apply { addView(box) }
        setContentView(scroll)
        BottomNavHelper.attach(this)

        box.addView(TextView(this).apply {
            text = "الرسائل والجدولة"; textSize = 22f; setTypeface(typeface, Typeface.BOLD); tag = "keep_font"
        })

        // حقول النموذج
        fun field(hint: String, target: LinearLayout = box): EditText {
            val f = EditText(this).apply { this.hint = hint; textSize = 16f
                minHeight = (52 * resources.displayMetrics.density).toInt() }
            target.addView(f); return f
        }
        fTitle = field("عنوان الرسالة")
        fBody = field("نص الرسالة").apply { minLines = 2 }
        fLink = field("رابط (https، اختياري)")
        fAt = field("موعد النشر (اختياري): YYYY-MM-DD HH:MM")
        fSound = field("معرّف صوت النطق (اختياري)")

        // نوع الرسالة
        box.addView(TextView(this).apply { text = "النوع:"; textSize = 15f
            setPadding(0, (10 * dp).toInt(), 0, 0); tag = "keep_font" })
        val kinds = listOf("notice" to "إشعار عادي", "pinned" to "مثبتة في الرئيسية",
            "banner" to "شريط في الرئيسية", "update" to "تحديث مع زر")
        val kindChecks = mutableListOf<CheckBox>()
        box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            kinds.forEach { (k, label) ->
                addView(CheckBox(this@MessagesAdminActivity).apply {
                    text = label; textSize = 16f
                    minHeight = (44 * resources.displayMetrics.density).toInt()
                    // Seeds the checked state from kind, so exactly one box starts checked.
                    isChecked = (k == kind)
                    // Makes the group act like radio buttons: clears every box, then checks this
                    // one. kindChecks is filled as each box is built, so it holds all four boxes
                    // by the time any click happens.
                    setOnClickListener {
                        kind = k
                        kindChecks.forEach { it.isChecked = false }; isChecked = true
                    }
                    kindChecks.add(this)
                })
            }
        })

        // نافذة الرسالة الصوتية
        box.addView(TextView(this).apply { text = "وقت الأذكار (للأذكار الصوتية):"; textSize = 15f
            setPadding(0, (10 * dp).toInt(), 0, 0); tag = "keep_font" })
        val winChecks = mutableListOf<CheckBox>()
        box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf("any" to "أي وقت", "morning" to "الصباح فقط", "evening" to "المساء فقط").forEach { (w, label) ->
                addView(CheckBox(this@MessagesAdminActivity).apply {
                    text = label; textSize = 16f
                    minHeight = (44 * resources.displayMetrics.density).toInt()
                    isChecked = (w == window)
                    // Same radio-style behaviour for the window group, backed by winChecks.
                    setOnClickListener { window = w; winChecks.forEach { it.isChecked = false }; isChecked = true }
                    winChecks.add(this)
                })
            }
        })

        // الإرسال العام أم التجريبي — الافتراضي تجريبي
        box.addView(CheckBox(this).apply {
            text = "إرسال عام لكل المستخدمين (بدونها: تجريبي على الأجهزة الحديثة فقط)"; textSize = 16f
            minHeight = (48 * dp).toInt(); isChecked = false
            // publicSend changes only here; it starts false, so a message is sent as a test unless
            // this box is ticked.
            setOnCheckedChangeListener { _, c -> publicSend = c }
        })

        result = TextView(this).apply { textSize = 15f; tag = "keep_font" }
        box.addView(result)
        val publishBtn = GlassButton(this).apply { text = "نشر الرسالة" }
        box.addView(publishBtn)

        // ── قائمة الرسائل الحالية (إيقاف فردي) ────────────────────
        box.addView(TextView(this).apply { text = "الرسائل الحالية:"; textSize = 18f
            setTypeface(typeface, Typeface.BOLD); setPadding(0, (18 * dp).toInt(), 0, (6 * dp).toInt())
            tag = "keep_font" })
        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(listBox)

        // Attached and refreshed only after listBox exists, because refreshList and the publish
        // callback both use it.
        publishBtn.setOnClickListener { publish(publishBtn) }
        refreshList()
    }

    /**
     * Returns 0 for blank input (no schedule), epoch seconds for a valid time and null when
     * parsing throws. A parse of 1000500 ms gives 1000, because div(1000) truncates. The time is
     * read in the device's default time zone.
     */
    private fun parseAt(s: String): Long? {
        val t = s.trim(); if (t.isEmpty()) return 0L
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .apply { timeZone = TimeZone.getDefault(); isLenient = false }.parse(t)?.time?.div(1000)
        } catch (_: Throwable) { null }
    }

    private fun publish(btn: View) {
        val title = fTitle.text.toString().trim()
        val body = fBody.text.toString().trim()
        if (title.isEmpty() || body.isEmpty()) { result.text = "العنوان والنص مطلوبان."; return }
        val at = parseAt(fAt.text.toString())
        // A null result means the text could not be parsed; blank input has already become 0 and
        // passes this check.
        if (at == null) { result.text = "صيغة الموعد غير صحيحة. مثال: 2026-12-04 08:00"; return }
        // The button stays disabled until the callback re-enables it, which blocks double
        // submission.
        btn.isEnabled = false; result.text = "جارٍ النشر…"
        // Captures edit mode and the id on the UI thread, so an edit click made during the request
        // cannot change what this request sends.
        val isEdit = editId.isNotEmpty(); val idOv = editId
        val link = fLink.text.toString(); val sound = fSound.text.toString()
        val kindNow = kind; val windowNow = window; val publicNow = publicSend
        Thread {
            val out = OwnerPublish.publishMessage(title, body,
                link, 0, publicNow, OwnerPublish.HttpsPost(), kindNow, "", null, at ?: 0L,
                sound, windowNow, false, isEdit, idOv)
            runOnUiThread {
                // When the activity is finishing, the views are left untouched and the button
                // stays disabled.
                if (isFinishing) return@runOnUiThread
                btn.isEnabled = true
                result.text = when {
                    !out.ok -> "تعذّر النشر: ${out.detail}"
                    isEdit -> "تم التعديل وإعادة النشر."
                    else -> "تم النشر."
                }
                // On success the form leaves edit mode and the list reloads to show the change.
                if (out.ok) { editId = ""; refreshList() }
            }
        }.start()
    }

    /** يجلب قائمة الرسائل ويعرض لكل منها سطراً بالعنوان وزرّي الإيقاف والتعديل. */
    private fun refreshList() {
        // Replaces the rows with a loading line until the background fetch returns.
        listBox.removeAllViews()
        listBox.addView(TextView(this).apply { text = "جارٍ التحميل…"; textSize = 15f; tag = "keep_font" })
        Thread {
            val arr = OwnerPublish.listMessages()
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // Removes the loading line before adding the result.
                listBox.removeAllViews()
                // A null array is treated as a failed fetch; an empty array shows the no-messages
                // line.
                if (arr == null) { listBox.addView(TextView(this).apply {
                    text = "تعذّر تحميل القائمة."; tag = "keep_font" }); return@runOnUiThread }
                if (arr.length() == 0) { listBox.addView(TextView(this).apply {
                    text = "لا توجد رسائل."; tag = "keep_font" }) }
                // Entries that are not JSON objects are skipped.
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { addMessageRow(it) }
            }
        }.start()
    }

    /**
     * Adds two views to listBox for one message: a label line and a row holding the stop and edit
     * buttons.
     */
    private fun addMessageRow(m: JSONObject) {
        val dp = resources.displayMetrics.density
        val id = m.optString("id")
        // الإشارة لما يظهر تلقائياً (موعد/نافذة/صوت) ولما هو "موقوف"
        val extra = buildList {
            if (m.optLong("at") > 0) add("مجدولة")
            if (m.optString("window", "any") != "any") add(m.optString("window"))
            // A sound value that is blank or the literal text "null" counts as no sound.
            if (!m.optString("sound", "").isNullOrBlank() && m.optString("sound") != "null") add("صوتية")
            if (m.optBoolean("stop")) add("موقوفة")
        }
        val text = buildString { append(m.optString("title")); if (extra.isNotEmpty()) append("  ·  ").append(extra.joinToString(" · ")) }
        listBox.addView(TextView(this).apply {
            setText(text); textSize = 16f; setPadding(0, (8 * dp).toInt(), 0, 0); tag = "keep_font" })
        listBox.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val cancel = GlassButton(this@MessagesAdminActivity).apply {
                this.text = "إيقاف"; textSize = 14f }
            val edit = GlassButton(this@MessagesAdminActivity).apply {
                this.text = "تعديل وإعادة نشر"; textSize = 14f }
            addView(cancel); addView(edit)
            cancel.setOnClickListener {
                cancel.isEnabled = false
                Thread {
                    // A stop request carries the stop flag and stopId set to this id; the title
                    // and body are fixed text.
                    val o = OwnerPublish.publishMessage("إيقاف", "إيقاف رسالة مجدولة",
                        "", 0, false, OwnerPublish.HttpsPost(), "notice", "", null, 0, "", "", true, idOverride = id)
                    runOnUiThread {
                        if (isFinishing) return@runOnUiThread
                        Toast.makeText(this@MessagesAdminActivity,
                            if (o.ok) "تم الإيقاف" else "تعذّر الإيقاف: ${o.detail}", Toast.LENGTH_SHORT).show()
                        // The button is re-enabled only on failure; on success the whole list is
                        // rebuilt, so this row is replaced.
                        if (o.ok) refreshList() else cancel.isEnabled = true
                    }
                }.start()
            }
            // Fills only title, body and link. The time, sound, type, window and public choice
            // keep whatever the form holds now and are sent with the re-publish.
            edit.setOnClickListener {
                fTitle.setText(m.optString("title")); fBody.setText(m.optString("body"))
                // A link stored as the text "null" is shown as an empty field.
                fLink.setText(if (m.optString("link", "null") != "null") m.optString("link", "") else "")
                editId = id
                result.text = "وضع التعديل: النشر القادم يعدّل «${m.optString("title")}» ويعيد نشرها."
            }
        })
    }
}
