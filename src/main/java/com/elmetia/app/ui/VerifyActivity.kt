package com.elmetia.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.elmetia.app.remote.UsersApi

/** Email-verification screen: sends a 6-digit code to the user's email and
 *  opens MainActivity once a correct code is entered. Built from views. */
class VerifyActivity : AppCompatActivity() {
    /**
     * These views are assigned in onCreate only after the already-verified check; when that check
     * sends the user home, onCreate returns before any of them is built, and nothing in the shown
     * code reads them on that path.
     */
    private lateinit var codeField: EditText
    private lateinit var checkButton: GlassButton
    private lateinit var sendButton: GlassButton
    private lateinit var status: TextView
    private lateinit var validity: TextView
    // Ticks the resend button's countdown so the user sees when a fresh code
    // is allowed.
    private var ticker: CountDownTimer? = null
    // Counts down how long the current code stays valid.
    private var validityTicker: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is set before the early return, so it is true even on the redirect path; goHome
        // then calls finish, and onDestroy sets it back to false.
        isOpen = true
        // Custom font; a failure here is ignored.
        try { applyAppFont(this) } catch (_: Throwable) {}
        // d is the screen density, and dp(d, v) multiplies by it and truncates. For example, 22 at
        // density 2.75 gives 60.5, which becomes 60 px.
        val d = resources.displayMetrics.density
        // Colours resolved from the active theme, with fixed fallbacks.
        val tText = themeColor(com.google.android.material.R.attr.colorOnBackground, 0xFF1B1B1B.toInt())
        val tMuted = themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF40534B.toInt())
        val tBg = themeColor(android.R.attr.colorBackground, 0xFFF6F3EA.toInt())
        // Only a result that is exactly true skips the screen; false or null falls through and
        // builds the form.
        if (UsersApi.verified(this) == true) {
            goHome()        // already verified
            return
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(d, 22f), dp(d, 34f), dp(d, 22f), dp(d, 28f))
            // Right-to-left from the first frame.
            layoutDirection = android.view.View.LAYOUT_DIRECTION_RTL
            textDirection = android.view.View.TEXT_DIRECTION_RTL
            setBackgroundColor(tBg)
        }
        root.addView(TextView(this).apply {
            text = "فعّل بريدك"
            textSize = 24f
            setTextColor(tText)
            gravity = Gravity.CENTER_HORIZONTAL
        })
        root.addView(TextView(this).apply {
            text = "بنبعت كود ٦ أرقام على بريدك، وبعد ما تكتبه بيفتح التطبيق."
            textSize = 15f
            setTextColor(tMuted)
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(d, 8f), 0, dp(d, 4f))
        })
        UsersApi.savedEmail(this)?.let { email ->
            root.addView(TextView(this).apply {
                text = email
                textSize = 16f
                setTextColor(tText)
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dp(d, 10f), 0, 0)
            })
        }
        // The number keyboard and the length filter keep typing to at most six characters, but
        // check() still strips non-digits and insists on exactly six.
        codeField = EditText(this).apply {
            hint = "الكود السداسي"
            textSize = 24f
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            gravity = Gravity.CENTER
            setTextColor(tText)
            setHintTextColor(tMuted)
            maxEms = 6
            filters = arrayOf(InputFilter.LengthFilter(6))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(d, 18f) }
        }
        root.addView(codeField)
        // Hint to look in the spam folder and to check the typed email;
        // always shown.
        root.addView(TextView(this).apply {
            text = "إن لم يصل الكود، تحقّق من مجلد «الرسائل غير المرغوبة» (السبام)، وتأكد أن البريد الذي كتبته صحيح."
            textSize = 13f
            setTextColor(tMuted)
            gravity = Gravity.CENTER
            setPadding(0, dp(d, 8f), 0, 0)
        })
        status = TextView(this).apply {
            text = ""
            textSize = 15f
            setTextColor(tText)
            gravity = Gravity.CENTER
            setPadding(0, dp(d, 10f), 0, dp(d, 2f))
        }
        root.addView(status, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Live countdown of how long the code just sent stays valid.
        validity = TextView(this).apply {
            textSize = 15f
            setTextColor(tText)
            gravity = Gravity.CENTER
            setPadding(0, dp(d, 2f), 0, dp(d, 2f))
        }
        root.addView(validity, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Full-width action button in the App_ActionButton style, added to
        // the layout. The style must be on the context the button is built with.
        fun glass(label: String, action: () -> Unit) = GlassButton(
            ContextThemeWrapper(
                this,
                com.elmetia.app.R.style.App_ActionButton
            )
        ).apply {
            text = label
            textSize = 17f
            minHeight = dp(d, 50f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(d, 10f) }
            setOnClickListener { action() }
            root.addView(this)
        }
        checkButton = glass("تحقق") { check() }
        sendButton = glass("ابعت الكود") { send(silent = false) }

        // The content view is set before the first send, so the status text and button changes
        // from that request land on views already on screen.
        setContentView(ScrollView(this).apply { addView(root) })
        // silent only swaps the success text for a fixed one; a failed automatic send still shows
        // the server's message in the error colour.
        send(silent = true)     // first entry — send the code automatically
    }

    override fun onDestroy() {
        // Both timers are cancelled so their onTick and onFinish callbacks stop writing to views
        // of an activity that is going away.
        try { ticker?.cancel() } catch (_: Throwable) {}
        try { validityTicker?.cancel() } catch (_: Throwable) {}
        isOpen = false
        super.onDestroy()
    }

    private fun dp(d: Float, v: Float) = (v * d).toInt()

    /**
     * resolveAttribute follows references; a non-zero resourceId means the attribute points at a
     * colour resource, which ContextCompat reads; otherwise tv.data holds the colour itself. An
     * unresolved attribute or any exception gives the fallback.
     */
    private fun themeColor(attr: Int, fallback: Int): Int {
        return try {
            val tv = TypedValue()
            if (theme.resolveAttribute(attr, tv, true)) {
                if (tv.resourceId != 0) ContextCompat.getColor(this, tv.resourceId) else tv.data
            } else fallback
        } catch (_: Throwable) { fallback }
    }

    private fun say(msg: String, bad: Boolean = false) {
        status.text = msg
        // The normal colour is re-resolved on every call, so a neutral message also resets a
        // previous error colour.
        status.setTextColor(if (bad) 0xFFB3261E.toInt()
            else themeColor(com.google.android.material.R.attr.colorOnBackground, 0xFF1B1B1B.toInt()))
    }

    /**
     * An unregistered device gets a red message with no request, and the send button is left as it
     * is. Otherwise the button is disabled and verifySend runs on a background thread, because
     * Android forbids network calls on the main thread. The outcome is then applied on the UI
     * thread.
     */
    private fun send(silent: Boolean = false) {
        if (!UsersApi.isRegistered(this)) {
            say("لا يوجد حساب على الهاتف بعد. سجّل أولًا.", bad = true)
            return
        }
        sendButton.isEnabled = false
        Thread {
            val r = UsersApi.verifySend(this)
            val msg = UsersApi.verifyMessage(r)
            // Success needs both the request's ok flag and either mail_sent or verified. verified
            // is tested first below, so it wins over the message and timer path.
            val ok = r.ok && (r.json?.optBoolean("mail_sent") == true || r.json?.optBoolean("verified") == true)
            val verified = r.json?.optBoolean("verified") == true
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (verified) {         // the server reports the email as already verified
                    goHome()
                    return@runOnUiThread
                }
                if (ok) {
                    // the automatic first send shows a fixed message, a manual one the server's
                    say(if (silent) "أرسلنا كودًا إلى بريدك. اكتبه أدناه." else msg, bad = false)
                    startValidity()
                    // Resend countdown lives on sendButton; re-enabled when it hits zero.
                    waitBeforeResend(r.json?.optInt("retry_in", 60) ?: 60)
                } else {
                    say(msg, bad = true)
                    // On failure the button comes back at once, with no countdown.
                    sendButton.isEnabled = true
                }
            }
        }.start()
    }

    /** Live "the code is valid for m:ss" countdown — one tick per second;
     *  at zero the label says the code expired and resend is enabled again. */
    private inner class ValidityTimer(millis: Long) :
        CountDownTimer(millis, 1000) {
        override fun onTick(ms: Long) {
            // Adding 999 rounds up, so 59,001 ms shows as 60 s, which reads "1:00", and the last
            // second reads "0:01" rather than "0:00". Likewise 65 s reads "1:05". Locale.US keeps
            // the seconds in ASCII digits.
            val sec = (ms + 999) / 1000
            validity.text = "الكود صالح لمدة ${sec / 60}:" +
                "%02d".format(java.util.Locale.US, sec % 60)
        }
        override fun onFinish() {
            validity.text = "انتهت صلاحية الكود. تقدر تطلب كود جديد الآن."
            // Both timers write to sendButton. While the resend countdown is still running, its
            // next onTick disables the button again, so the later-running timer has the last word.
            sendButton.isEnabled = true
            sendButton.text = "ابعت كود جديد"
        }
    }

    /**
     * Cancelling first means a resend restarts the countdown instead of running two at once. The
     * clamp keeps it between 60 and 1800 s; the default 600 gives "10:00".
     */
    private fun startValidity(seconds: Int = 600) {
        try { validityTicker?.cancel() } catch (_: Throwable) {}
        val s = seconds.coerceIn(60, 1800)
        validityTicker = ValidityTimer(s * 1000L).start()
    }

    private fun waitBeforeResend(seconds: Int) {
        try { ticker?.cancel() } catch (_: Throwable) {}
        // Clamping keeps the wait between 5 and 300 s: a retry_in of 0 waits 5 s, and 900 waits
        // 300 s.
        val s = seconds.coerceIn(5, 300)
        ticker = object : CountDownTimer(s * 1000L, 1000L) {
            override fun onTick(ms: Long) {
                // Keep the button disabled and show the seconds left.
                sendButton.isEnabled = false
                // Dividing down and adding 1 shows 4,200 ms as 5 s and an exact 5,000 ms as 6 s.
                sendButton.text = "ابعت كود جديد بعد ${ms / 1000 + 1} ثانية"
            }
            override fun onFinish() {
                sendButton.isEnabled = true
                sendButton.text = "ابعت كود جديد"
            }
        }.start()
    }

    /**
     * Non-digits are removed before the length test, so pasted text such as "12 34 56" passes as
     * 123456. The check button is disabled for the request and re-enabled on the UI thread
     * whatever the result.
     */
    private fun check() {
        val code = codeField.text?.toString()?.filter { it.isDigit() } ?: ""
        if (code.length != 6) {
            say("اكتب الكود السداسي الذي وصلك على بريدك.", bad = true)
            return
        }
        checkButton.isEnabled = false
        Thread {
            val r = UsersApi.verifyCheck(this, code)
            val msg = UsersApi.verifyMessage(r)
            // Both the transport ok flag and the server's verified flag must hold. setVerified
            // then stores the state, so the next onCreate goes straight home.
            val verified = r.ok && r.json?.optBoolean("verified") == true
            runOnUiThread {
                checkButton.isEnabled = true
                if (verified) {
                    UsersApi.setVerified(this, true)
                    say("تم تفعيل بريدك.", bad = false)
                    goHome()
                } else {
                    say(msg, bad = true)
                    // The field is cleared only for the "wrong" error; other errors keep what the
                    // user typed.
                    if (r.json?.optString("error") == "wrong") codeField.setText("")
                }
            }
        }.start()
    }

    private fun goHome() {
        // A failure to start MainActivity is swallowed, yet finish always runs, so this screen
        // closes either way.
        try { startActivity(Intent(this, MainActivity::class.java)) }
        catch (_: Throwable) {}
        finish()
    }

    companion object {
        /** True while the verify screen is open. */
        @Volatile var isOpen = false
    }
}
