/*
 * Shows the contact-form messages stored on the server as a scrolling list of cards, each with its
 * own delete button. onCreate builds the whole layout in code, keeps the status line and the card
 * container in fields, and then calls load. load fetches on a background thread and passes the
 * result to render on the UI thread, which rebuilds every card from scratch. confirmDelete asks
 * for confirmation, deletes one id on another background thread, and then reloads, so the list
 * always reflects a fresh fetch rather than local edits.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.data.Activation
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.app.util.Arabic

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray

/**
 * صندوق الرسائل الواردة من نموذج «راسلنا».
 * يجلب الرسائل من الخادم ويعرضها مع زر حذف لكل واحدة.
 * الحذف يمسحها من الخادم نهائيًا.
 */
class ContactInboxActivity : AppCompatActivity() {

    /**
     * Card container that render clears and refills; it is lateinit, so onCreate must assign it
     * before load runs.
     */
    private lateinit var box: LinearLayout
    private lateinit var status: TextView
    /**
     * Used only from render on the UI thread, so the worker threads never touch this shared
     * formatter.
     */
    private val fmt = SimpleDateFormat("d MMM yyyy • h:mm a", Locale("ar", "EG"))

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Arabic.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyAppFont()
        super.onCreate(savedInstanceState)

        // بوابة الاشتراك: لا يفتح شاشة الرسائل (ولا يعرضها) إلا لمن لديه «الكل».
        if (!Activation.has(this, "all")) { finish(); return }
        title = "رسائل المستخدمين"

        val d = resources.displayMetrics.density
        // Returns the raw data of a theme attribute; because resolveRefs is true, references are
        // followed, so color attributes yield a color int.
        fun themed(a: Int): Int {
            val tv = TypedValue()
            theme.resolveAttribute(a, tv, true)
            return tv.data
        }
        val ink    = themed(com.google.android.material.R.attr.colorOnSurface)
        val accent = themed(androidx.appcompat.R.attr.colorPrimary)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(themed(android.R.attr.colorBackground))
            // Padding is given in dp and converted with the density, so 18dp at density 2.0
            // becomes 36px.
            setPadding((18 * d).toInt(), (16 * d).toInt(), (18 * d).toInt(), (20 * d).toInt())
        }

        status = TextView(this).apply {
            text = "جاري التحميل…"; textSize = 15f; setTextColor(ink)
            setPadding(0, 0, 0, (10 * d).toInt())
        }
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        root.addView(TextView(this).apply {
            text = "رسائل «راسلنا»"; textSize = 22f; setTextColor(accent)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, (6 * d).toInt())
        })
        root.addView(status)
        // Width -1 is MATCH_PARENT; a height of 0 with weight 1 lets the scroll view fill whatever
        // height the title and status leave.
        root.addView(ScrollView(this).apply { addView(box) },
            LinearLayout.LayoutParams(-1, 0, 1f))

        setContentView(root)
        BottomNavHelper.attach(this)
        applyChosenFont(root)
        // Called last, so status and box already exist when the fetch result arrives.
        load()
    }

    private fun load() {
        status.text = "جاري التحميل…"
        // The network call runs off the main thread, and the result is posted back because views
        // can only be changed on the UI thread.
        Thread {
            val arr = OwnerPublish.listContactMessages()
            runOnUiThread { render(arr) }
        }.start()
    }

    private fun render(arr: JSONArray?) {
        // Clearing first means a reload never duplicates cards, and a failed load leaves the list
        // empty.
        box.removeAllViews()
        // A null result counts as a load failure, while an empty array means there are no
        // messages.
        if (arr == null) {
            status.text = "تعذّر التحميل. تأكد إن التحديثات عن بُعد مفعّلة والجهاز مقترن بلوحة التحكم."
            return
        }
        if (arr.length() == 0) { status.text = "لا توجد رسائل حتى الآن."; return }
        status.text = "${arr.length()} رسالة • بتتمسح تلقائيًا بعد ٦ شهور من وصولها"
        val d = resources.displayMetrics.density
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped; missing fields fall back to empty strings
            // through optString, and at falls back to 0.
            val m = arr.optJSONObject(i) ?: continue
            val id = m.optString("id")
            val at = m.optLong("at", 0L)
            val name = m.optString("name").ifBlank { "بدون اسم" }
            val email = m.optString("email")
            val msg = m.optString("msg")
            // Blank values become null so that listOfNotNull drops them from the footer.
            val ver = m.optString("ver").takeIf { it.isNotBlank() }
            val dev = m.optString("device").takeIf { it.isNotBlank() }

            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, (10 * d).toInt(), 0, (10 * d).toInt())
            }
            // الرأس: الاسم + التاريخ
            card.addView(TextView(this).apply {
                // at is epoch milliseconds; when it is 0 or missing, the header shows only the
                // name followed by the separator.
                text = "$name • " + (if (at > 0) fmt.format(Date(at)) else "")
                textSize = 16f; setTypeface(typeface, Typeface.BOLD)
            })
            // الإيميل (يفتح تطبيق الإيميل عند الضغط)
            card.addView(TextView(this).apply {
                text = email; textSize = 15f; setTextColor(Ink.accent(this@ContactInboxActivity))
                setOnClickListener {
                    // Any throwable, such as no app handling mailto, is swallowed, so the tap does
                    // nothing instead of crashing.
                    try { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) } catch (_: Throwable) {}
                }
            })
            // الرسالة
            card.addView(TextView(this).apply {
                text = msg; textSize = 16f
                setPadding(0, (6 * d).toInt(), 0, (6 * d).toInt())
            })
            // تذييل صغير: الإصدار + الجهاز
            card.addView(TextView(this).apply {
                // For example, ver "1.2" with no device gives only the version part; with both
                // missing, the footer is empty.
                val parts = listOfNotNull(ver?.let { "إصدار $it" }, dev)
                text = parts.joinToString(" • ")
                textSize = 12f
            })
            // زر الحذف
            card.addView(GlassButton(this).apply {
                text = "حذف الرسالة"; textSize = 14f
                // Each card captures its own id, which can be empty if the server omitted it.
                setOnClickListener { confirmDelete(id) }
            })
            box.addView(card)
            // فاصل
            box.addView(View(this).apply { setBackgroundColor(0x22000000) },
                LinearLayout.LayoutParams(-1, 1))
        }
    }

    private fun confirmDelete(id: String) {
        AlertDialog.Builder(this)
            .setTitle("حذف الرسالة؟")
            .setMessage("هتتمسح من الخادم نهائيًا.")
            .setNegativeButton("رجوع", null)
            .setPositiveButton("حذف") { _, _ ->
                status.text = "جاري الحذف…"
                Thread {
                    // A negative result means failure and leaves the list unchanged; zero means
                    // nothing matched, and a positive count means it was deleted; both of the
                    // latter show a toast and reload.
                    val r = OwnerPublish.deleteContactMessages(listOf(id))
                    runOnUiThread {
                        when {
                            r < 0  -> status.text = "تعذّر الحذف. أعد المحاولة."
                            r == 0 -> { Toast.makeText(this, "الرسالة غير موجودة (ربما حُذفت سابقًا).", Toast.LENGTH_LONG).show(); load() }
                            else   -> { Toast.makeText(this, "اتمسحت", Toast.LENGTH_SHORT).show(); load() }
                        }
                    }
                }.start()
            }
            .show()
    }
}
