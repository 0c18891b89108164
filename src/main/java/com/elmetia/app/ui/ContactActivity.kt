/*
 * Builds a contact form in code: a right-to-left scrolling column with name, email and message
 * fields, a status line and a send button. Tapping send calls submit, which checks the input,
 * builds a JSON body with trimmed and length-capped values, and posts it to the relay on a
 * background thread through OwnerPublish.HttpsPost. The response code is then turned into a status
 * message back on the UI thread. The lateinit view fields are assigned in onCreate before the
 * button that calls submit exists, so submit always finds them set.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.app.util.Arabic
import com.elmetia.app.util.Servers
import com.google.android.material.R
import org.json.JSONObject

/**
 * "راسلنا" — lets a visitor send a message to the team.
 * - Required: a valid e-mail (so we can answer). Optional: name.
 * - On send: the message + e-mail + name (+ app version and device model) are posted
 *   to the relay's POST /contact. Phone numbers are NOT collected.
 * - On any failure: tell the visitor to try again later (no fancier than that).
 */
class ContactActivity : AppCompatActivity() {

    private lateinit var name: EditText
    private lateinit var email: EditText
    private lateinit var message: EditText
    private lateinit var status: TextView

    /**
     * Arabic.wrap is applied to the base context before onCreate runs, so every resource lookup in
     * this activity goes through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Arabic.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        title = "راسلنا"
        // dp truncates to whole pixels; at density 2.75, dp(20) gives 55.
        val d = resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        val tv = TypedValue()
        // tv is shared, so each call overwrites the previous result; the returned tv.data is used
        // below as a color int.
        fun attr(id: Int): Int { theme.resolveAttribute(id, tv, true); return tv.data }
        val textColor = attr(R.attr.colorOnSurface)
        val accent = attr(androidx.appcompat.R.attr.colorPrimary)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // RTL direction lays out the column's children right to left, matching the Arabic
            // text.
            layoutDirection = android.view.View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(attr(android.R.attr.colorBackground))
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(24))
        }
        col.addView(TextView(this).apply {
            text = "اكتب لنا"; textSize = 22f; setTextColor(accent)
            setTypeface(typeface, Typeface.BOLD)
        })
        col.addView(TextView(this).apply {
            text = "اقتراح أو ملاحظة أو مشكلة في التطبيق؟ اكتبها هنا وسيصلك الرد على بريدك. يجب كتابة بريدك الإلكتروني حتى نتمكن من الرد."
            textSize = 15f; setTextColor(textColor); setPadding(0, dp(8), 0, dp(16))
        })

        // Only the message field gets minLines, so it is the only multi-line box.
        name = createField(this, textColor, "اسمك (اختياري)", InputType.TYPE_CLASS_TEXT)
        email = createField(this, textColor, "بريدك الإلكتروني (مطلوب)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        message = createField(this, textColor, "رسالتك", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, minLines = 5)
        col.addView(name, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        col.addView(email, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        col.addView(message, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        status = TextView(this).apply { textSize = 15f; setTextColor(textColor); setPadding(0, dp(10), 0, dp(10)) }
        col.addView(status)

        col.addView(GlassButton(this).apply { text = "إرسال"; textSize = 16f; setOnClickListener { submit() } },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        col.addView(TextView(this).apply {
            text = "الذي يُرسل: اسمك (إن كتبته)، وبريدك، ونص رسالتك — حتى نتمكن من الرد. الرسالة بتتخزن على خادم التطبيق وبتتقرأ من فريق بنفكّرك، وبتتمسح تلقائيًا بعد ٦ شهور أو أول ما تطلب حذفها. ما بنطلبش رقم تليفونك، وما بنبعتش بياناتك لأي جهة تانية، وما فيهاش أي تتبّع."
            textSize = 13f; setTextColor(textColor); setPadding(0, dp(10), 0, dp(6))
        })
        col.addView(TextView(this).apply {
            text = "بالإرسال أنت توافق على ذلك."
            textSize = 12f; setTextColor(textColor); setPadding(0, 0, 0, dp(6))
        })

        // Height 0 with weight 1 gives the scroll view all the height left in root, so a long
        // column scrolls instead of being cut off.
        root.addView(ScrollView(this).apply { addView(col) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        BottomNavHelper.attach(this)
        applyChosenFont(root)
    }

    /**
     * Only when minLines is above 1 are minLines and top gravity set, so text in the message box
     * starts at its top while single-line fields keep the default gravity.
     */
    private fun createField(activity: ContactActivity, textColor: Int, hint: String, inputType: Int, minLines: Int = 1): EditText {
        return EditText(activity).apply {
            this.hint = hint
            setInputType(inputType)
            layoutDirection = android.view.View.LAYOUT_DIRECTION_RTL
            setTextColor(textColor)
            setHintTextColor(0x99000000.toInt())
            if (minLines > 1) { this.minLines = minLines; gravity = Gravity.TOP }
        }
    }

    private fun validEmail(e: String) =
        Regex("^[^\\s@]{1,64}@[^\\s@]+\\.[A-Za-z]{2,}$").matches(e.trim()) && e.trim().length <= 120

    /**
     * Email is checked before the message; each failed check sets status, focuses its field and
     * returns before any network work.
     */
    private fun submit() {
        val mail = email.text.toString().trim()
        val msg = message.text.toString().trim()
        if (!validEmail(mail)) { status.text = "اكتب بريدك الإلكتروني بشكل صحيح حتى نتمكن من الرد."; email.requestFocus(); return }
        if (msg.length < 5) { status.text = "اكتب رسالتك الأول."; message.requestFocus(); return }
        status.text = "جاري الإرسال…"

        // Name and device model are capped at 40 characters and the message at 2000, so a
        // 2500-character message is sent as its first 2000. The email is lowercased.
        val body = JSONObject()
            .put("name",   name.text.toString().trim().take(40))
            .put("email",  mail.lowercase())
            .put("msg",    msg.take(2000))
            .put("ver",    "2.0.6")
            .put("device", Build.MODEL.take(40))
            .toString()

        // The post runs off the main thread. Any Throwable becomes code -1, which falls into the
        // else branch, and the response body is ignored.
        Thread {
            val (code, _) = try {
                OwnerPublish.HttpsPost().post("$RELAY/contact", body.toByteArray(Charsets.UTF_8), emptyMap())
            } catch (e: Throwable) { -1 to "" }
            // Views are touched only on the UI thread. On any 2xx response, message and name are
            // cleared but the email is kept, and 429 gets its own message.
            runOnUiThread {
                when {
                    code in 200..299 -> { status.text = "وصلتنا رسالتك، جزاك الله خيرًا. هنرد عليك على بريدك."; message.setText(""); name.setText("") }
                    code == 429 -> status.text = "وصلتنا رسائل كثيرة من الجهاز نفسه. أعد المحاولة بعد قليل."
                    else -> status.text = "تعذّر الإرسال الآن. أعد المحاولة، أو راسلنا على صفحتنا."
                }
            }
        }.start()
    }

    companion object {
        /**
         * Base address of the relay; submit appends "/contact".
         */
        private val RELAY: String get() = Servers.url("https://contact-relay.example")
    }
}
