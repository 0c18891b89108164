/*
 * Builds the about screen in code as a vertical column of text lines and buttons inside a scroll
 * view, coloured from the current theme. A long press on the version line opens the admin screen,
 * and asks for a code first when AdminKey has none. An optional button copies the
 * MainThreadWatchdog report to the clipboard. Other buttons open the contact screen and, when
 * tones are enabled, the tones screen.
 */
package com.elmetia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.elmetia.app.remote.InstallPing
import com.elmetia.app.util.MainThreadWatchdog
import com.google.android.material.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** «عن التطبيق»: إصدار، رقم التثبيت، المصادر، وزرّا «راسلنا» و«النغمات». */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAppFont(this)
        // Converts dp to pixels and truncates the result; at density 2.75, dp(22) gives 60.
        fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(26), dp(22), dp(26))
        }
        // Creates the TextView, appends it to root at once and returns it so callers can attach
        // listeners. The order of calls is therefore the order on screen.
        fun line(text: String, sizeSp: Float, bold: Boolean, color: Int, topDp: Int = 0, centered: Boolean = true): TextView =
            TextView(this).apply {
                this.text = text
                textSize = sizeSp
                setTextColor(color)
                gravity = if (centered) Gravity.CENTER else Gravity.START
                includeFontPadding = false
                if (bold) setTypeface(typeface, Typeface.BOLD)
                setLineSpacing(dp(4).toFloat(), 1f)
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                root.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(topDp) })
            }

        // Resolved once here and reused for every line below.
        val onBg = themeColor(R.attr.colorOnBackground)
        val onVar = themeColor(R.attr.colorOnSurfaceVariant)

        line("بنفكّرك", 30f, true, onBg)
        line("أذكار وتذكير بالصلاة", 15f, false, onVar, 6)
        // مدخل لوحة الإدارة — ضغطة مطوّلة على رقم الإصدار
        line("الإصدار ${versionText()}", 14f, false, onVar, 22).apply {
            isLongClickable = true
            setOnLongClickListener { openAdmin(); true }
        }
        // أول ٨ أحرف من رقم التثبيت
        line("رقم التثبيت: ${InstallPing.installId(this).take(8)}", 12f, false, onVar, 4)

        // زرّ نسخ تقرير آخر تعليق، يظهر فقط إن وُجد تقرير
        MainThreadWatchdog.text(this)?.let { report ->
            root.addView(GlassButton(this).apply {
                text = "انسخ تقرير آخر تعليق"
                setOnClickListener {
                    try {
                        // Any clipboard failure is swallowed, and no toast is shown in that case.
                        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("stall", report))
                        Toast.makeText(this@AboutActivity,
                            "اتنسخ. ابعته في الواتساب.", Toast.LENGTH_LONG).show()
                    } catch (_: Throwable) {}
                }
            }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(14) })
        }

        line("تطوير: خالد يوسف", 15f, true, onBg, 14)
        line("الأذكار والأحاديث: من مصادرها المعتمدة", 13f, false, onVar, 8)
        // نسبة نص القرآن لمصدره، والضغط يفتح موقعه
        line("نص القرآن: مشروع تنزيل — tanzil.net (CC BY 3.0)", 12.5f, false, onVar, 4)
            .setOnClickListener { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tanzil.net"))) } catch (_: Throwable) {} }
        line("التطبيق مجاني، وبدون إعلانات، ويعمل بدون حساب.", 13f, false, onVar, 14)

        // زرّ «راسلنا»
        root.addView(GlassButton(this).apply {
            text = "راسلنا"
            isAllCaps = false
            includeFontPadding = false
            gravity = Gravity.CENTER
            minHeight = dp(56)
            setOnClickListener { startActivity(Intent(this@AboutActivity, ContactActivity::class.java)) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(26) })

        line("بيانات الطقس من Open-Meteo (رخصة CC-BY 4.0).", 12f, false, onVar, 18)

        // زرّ «النغمات» حين تكون مفعّلة
        Tones.refresh(this)
        if (Tones.enabled(this)) root.addView(GlassButton(this).apply {
            text = "النغمات"
            isAllCaps = false
            includeFontPadding = false
            gravity = Gravity.CENTER
            minHeight = dp(56)
            setOnClickListener { startActivity(Intent(this@AboutActivity, TonesActivity::class.java)) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        line("جزاك الله خيرًا، وبارك فيمن دعا لوالديه.", 12.5f, false, onVar, 24)

        // The ScrollView is set as content only after every child has been added, so long content
        // can scroll on small screens.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun openAdmin() {
        // When a key is already stored, no prompt is shown.
        if (AdminKey.has(this)) {
            startActivity(Intent(this, AdminActivity::class.java))
        } else {
            val input = EditText(this).apply {
                hint = "الكود السري"; inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD; isSingleLine = true
            }
            MaterialAlertDialogBuilder(this)
                .setTitle("لوحة الإدارة")
                .setMessage("الكود يُخزَّن مشفّرًا على الهاتف، ولا يكون داخل التطبيق.")
                .setView(input)
                .setPositiveButton("دخول") { _, _ ->
                    val code = input.text.toString().trim()
                    // Blank or whitespace-only input closes the dialog without saving anything or
                    // opening the admin screen.
                    if (code.isEmpty()) return@setPositiveButton
                    // The code is saved before AdminActivity starts and is not checked here, so
                    // later long presses skip the dialog.
                    AdminKey.save(this, code)
                    startActivity(Intent(this, AdminActivity::class.java))
                }
                .setNegativeButton("إلغاء", null).show()
        }
    }

    /**
     * Produces versionName followed by the version code in parentheses, for example "1.4 (12)".
     * From Android P it uses longVersionCode. Any failure returns the fixed fallback string.
     */
    private fun versionText(): String = try {
        val pi = packageManager.getPackageInfo(packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        "${pi.versionName} ($code)"
    } catch (_: Throwable) { "2.0.0" }

    private fun themeColor(attr: Int): Int {
        val tv = TypedValue()
        theme.resolveAttribute(attr, tv, true)
        return when {
            // When the attribute points to a colour resource, the colour is read through
            // ContextCompat. Otherwise the attribute held a raw colour value in data.
            tv.resourceId != 0 -> ContextCompat.getColor(this, tv.resourceId)
            else -> tv.data
        }
    }
}
