/*
 * The account screen, built from views. Not signed in: three modes, a new account (email,
 * password, name, age, gender, country and an invite code, prefilled from an invite link's
 * pending_invite), sign in, and recovery by a code mailed to the address. Signed in: set or change
 * the password, and sign out, which drops the push tokens and the stored account. Every request
 * runs on a background thread; UsersApi.authMessage words the failures.
 */
package com.elmetia.app.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.push.Push
import com.elmetia.app.remote.UsersApi
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AccountActivity : AppCompatActivity() {

    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private val d by lazy { resources.displayMetrics.density }
    private fun dp(v: Float) = (v * d).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try { applyAppFont(this) } catch (_: Throwable) {}
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(20f), dp(24f), dp(20f), dp(28f))
        }
        status = TextView(this).apply { textSize = 15f; gravity = Gravity.CENTER; setPadding(0, dp(10f), 0, 0) }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(body); root.addView(status)
        setContentView(ScrollView(this).apply { addView(root) })
        if (UsersApi.isRegistered(this)) signedIn() else signUp()
    }

    private fun title(t: String) = body.addView(TextView(this).apply {
        text = t; textSize = 22f; gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(12f))
    })

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT, value: String = "") =
        EditText(this).apply {
            this.hint = hint; inputType = type; setText(value); textSize = 16f
            body.addView(this, LinearLayout.LayoutParams(-1, -2))
        }

    private fun button(label: String, run: () -> Unit) = GlassButton(this).apply {
        text = label; textSize = 16f; minHeight = dp(48f)
        setOnClickListener { run() }
        body.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
    }

    private fun reset(t: String) { body.removeAllViews(); status.text = ""; title(t) }

    private fun say(msg: String) { status.text = msg }

    private val password = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    private val email = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

    /** Runs [call] off the main thread, then [done] on it unless the screen is gone. */
    private fun <T> work(call: () -> T, done: (T) -> Unit) {
        say("لحظة…")
        Thread {
            val r = call()
            runOnUiThread { if (!isFinishing && !isDestroyed) done(r) }
        }.start()
    }

    private fun signUp() {
        reset("حساب جديد")
        val mail = field("البريد الإلكتروني", email)
        val pass = field("كلمة السر (٨ حروف على الأقل)", password)
        val name = field("الاسم")
        val age = field("السن", InputType.TYPE_CLASS_NUMBER)
        var gender = "male"
        val pick = button("النوع: ذكر") {}
        pick.setOnClickListener {
            gender = if (gender == "male") "female" else "male"
            pick.text = if (gender == "male") "النوع: ذكر" else "النوع: أنثى"
        }
        val country = field("الدولة بحرفين (مثل EG)")
        val invite = field("كود الدعوة (اختياري)",
            value = getSharedPreferences("users_api", MODE_PRIVATE).getString("pending_invite", "") ?: "")
        button("أنشئ الحساب") {
            val e = mail.text.toString().trim(); val p = pass.text.toString()
            val n = name.text.toString().trim(); val a = age.text.toString().toIntOrNull() ?: 0
            val c = country.text.toString().trim().takeIf { it.length == 2 }
            val inv = invite.text.toString().trim()
            work({
                if (inv.isNotEmpty() && !UsersApi.inviteValid(inv)) return@work "كود الدعوة غير صحيح."
                val r = UsersApi.authRegister(this, e, p, n, a, gender, c)
                if (!r.ok) return@work UsersApi.authMessage(r)
                // The invite is joined to the new account through register, which sends the stored id.
                if (inv.isNotEmpty()) UsersApi.register(this, n, e, a, gender, c, inv)
                null
            }) { err -> if (err != null) say(err) else done() }
        }
        button("عندي حساب: تسجيل الدخول") { signIn() }
    }

    private fun signIn() {
        reset("تسجيل الدخول")
        val mail = field("البريد الإلكتروني", email, UsersApi.savedEmail(this) ?: "")
        val pass = field("كلمة السر", password)
        button("ادخل") {
            work({ UsersApi.authLogin(this, mail.text.toString(), pass.text.toString()) }) { r ->
                if (r.ok) done() else say(UsersApi.authMessage(r))
            }
        }
        button("نسيت كلمة السر") { recover(mail.text.toString().trim()) }
        button("حساب جديد") { signUp() }
    }

    private fun recover(prefill: String) {
        reset("استعادة الحساب")
        val mail = field("البريد الإلكتروني", email, prefill)
        button("ابعت كود الاستعادة") {
            work({ UsersApi.recoverRequest(mail.text.toString()) }) { r ->
                say(if (r.ok) "بعتنا كود على بريدك." else UsersApi.authMessage(r))
            }
        }
        val code = field("الكود السداسي", InputType.TYPE_CLASS_NUMBER)
        val pass = field("كلمة سر جديدة", password)
        button("استعد حسابي") {
            val p = pass.text.toString()
            work({
                val r = UsersApi.recoverVerify(this, mail.text.toString(), code.text.toString())
                if (r.ok && p.isNotEmpty()) UsersApi.setPassword(this, p) else r
            }) { r -> if (r.ok) done() else say(UsersApi.authMessage(r)) }
        }
        button("رجوع") { signIn() }
    }

    private fun signedIn() {
        reset("حسابك")
        body.addView(TextView(this).apply {
            text = UsersApi.savedEmail(this@AccountActivity) ?: "حسابك على هذا الجهاز"
            textSize = 16f; gravity = Gravity.CENTER
        })
        val has = UsersApi.hasPassword(this)
        val old = if (has) field("كلمة السر الحالية", password) else null
        val pass = field(if (has) "كلمة السر الجديدة" else "كلمة السر", password)
        button(if (has) "غيّر كلمة السر" else "ثبّت كلمة السر") {
            val o = old?.text?.toString(); val p = pass.text.toString()
            work({ UsersApi.setPassword(this, p, o) }) { r ->
                say(if (r.ok) "اتحفظت كلمة السر." else UsersApi.authMessage(r))
            }
        }
        button("ملفي") { startActivity(Intent(this, ProfileActivity::class.java)) }
        button("تسجيل الخروج") {
            MaterialAlertDialogBuilder(this)
                .setMessage("تخرج من حسابك على هذا الجهاز؟")
                .setPositiveButton("اخرج") { _, _ ->
                    work({
                        Push.unregisterAll(this, UsersApi.secretId(this))
                        getSharedPreferences("users_api", MODE_PRIVATE).edit().clear().commit()
                    }) { signUp() }
                }
                .setNegativeButton("إلغاء", null).show()
        }
    }

    /** Signed in: verify the email first when the account needs it, else the profile. */
    private fun done() {
        getSharedPreferences("users_api", MODE_PRIVATE).edit().remove("pending_invite").apply()
        startActivity(Intent(this,
            if (UsersApi.needsVerify(this)) VerifyActivity::class.java else ProfileActivity::class.java))
        finish()
    }
}
