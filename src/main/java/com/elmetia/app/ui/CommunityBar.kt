/*
 * Styles a row made of an icon, a title, a subtitle and a chevron from one shared Look preset.
 * Several presets are kept as constants, and the mutable look field picks the active one. apply
 * reads that field once and pushes its colors, sizes and shapes onto whichever views it is given.
 * Sizes are stored in dp or sp and turned into pixels with the bar's screen density. Views passed
 * as null are skipped, and only a null bar makes the whole call return without changes.
 */
package com.elmetia.app.ui

import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetia.app.R

/**
 * نمط شريط المجتمع (أيقونة + نصوص + سهم)
 * - Best-effort؛ عند فشل التطبيق لا يفعل شيئاً.
 */
object CommunityBar {
    /**
     * Holds one complete style. For the two circle colors and arrowColor, a value of 0 means the
     * feature is off, so fully transparent black cannot be chosen for them.
     */
    data class Look(
        val name: String,
        val heightDp: Int, val cornerDp: Int,
        val startColor: Int, val centerColor: Int, val endColor: Int,
        val strokeColor: Int, val strokeDp: Int,
        val titleColor: Int, val subColor: Int,
        val iconRes: Int, val iconSizeDp: Int,
        val titleSizeSp: Float, val subSizeSp: Float, val chevronColor: Int,
        val shadow: Boolean = false,
        val iconCircleColor: Int = 0,
        val arrowCircleColor: Int = 0,
        val arrowColor: Int = 0,
        val arrowSizeSp: Float = 18f,
        val arrowCircleDp: Int = 34,
        val iconCircleDp: Int = 40,
        val iconPadDp: Int = 7
    )

    // الشكل المختار (الافتراضي)
    val LOOK_CHOSEN = Look(
        "ج (المختار)", 72, 22,
        0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0x00000000,
        0, 0xFF1B2A26.toInt(), 0xFF6B7A73.toInt(), R.drawable.ic_people_gold,
        26, 16.5f, 10.0f, 0xFF10201F.toInt(), true,
        0xFF134E45.toInt(),   // دائرة خلف الأيقونة
        0xFFD4AF37.toInt(),   // سهم داخل دائرة ذهبية
        0xFF10201F.toInt(),   // لون السهم
        19f, 34, 40, 7
    )
    /**
     * Arguments are positional, so the trailing fields left out here take their defaults: no icon
     * or arrow circle, a chevron colored by chevronColor, and arrow text at 18sp.
     */
    val LOOK_A = Look("أ", 64, 18,
        0xFF0E3B34.toInt(), 0xFF11473D.toInt(), 0xFF15564A.toInt(), 0x99D4AF37.toInt(), 1,
        0xFFFFFFFF.toInt(), 0xFFCCE8E1.toInt(), R.drawable.ic_feed_people, 26, 16f, 11.5f, 0xFFD4AF37.toInt())
    // ب: كريمي فاتح مع لمسات ذهبية
    val LOOK_B = Look("ب", 64, 18,
        0xFFFFFDF6.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFF9EC.toInt(), 0x66D4AF37, 1,
        0xFF10201F.toInt(), 0xFF5A6B63.toInt(), R.drawable.ic_feed_people, 26, 16f, 11.5f, 0xFFB8912A.toInt(), true)
    // ج: ألوان داكنة ثابتة
    val LOOK_C = Look("ج", 64, 26,
        0xFF134E45.toInt(), 0xFF134E45.toInt(), 0xFF134E45.toInt(), 0xFFD4AF37.toInt(), 1,
        0xFFFFFFFF.toInt(), 0xFFBFE3D9.toInt(), R.drawable.ic_feed_people, 28, 16.5f, 11.5f, 0xFFD4AF37.toInt())

    /**
     * Volatile, so a preset set on one thread is seen by apply on another thread. apply reads it
     * only once per call.
     */
    @Volatile var look: Look = LOOK_CHOSEN

    /**
     * Truncates rather than rounds: at density 2.75, 72dp gives 198 px and 22dp gives 60 px, with
     * the 0.5 dropped.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()

    fun apply(bar: View?, icon: ImageView?, title: TextView?, sub: TextView?, chevron: TextView?) {
        // The local copy keeps every step of this call on the same preset, even if look is swapped
        // while the call runs.
        val look = look
        if (bar == null) return
        val d = bar.resources.displayMetrics.density
        // Any exception is swallowed, so steps done before a failure stay applied and the
        // remaining steps are skipped.
        try {
            // ارتفاع
            val lp = bar.layoutParams ?: LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(d, look.heightDp))
            // An existing layout params object is reused and only its height changes. New
            // LinearLayout params are made only when the bar has none.
            lp.height = dp(d, look.heightDp)
            bar.layoutParams = lp

            // خلفية جريديانت + حافة + زوايا + ظل خفيف
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = look.cornerDp * d
                orientation = GradientDrawable.Orientation.LEFT_RIGHT
                colors = intArrayOf(look.startColor, look.centerColor, look.endColor)
                setStroke(dp(d, look.strokeDp), look.strokeColor)
            }
            bar.background = bg
            bar.elevation = if (look.shadow) 3f * d else 0f
            // قص محتوى الأبناء بالزوايا المستديرة لضمان نعومة الحواف
            bar.clipToOutline = true
            bar.outlineProvider = object: ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    // Runs whenever the outline is requested, so it follows the bar's current
                    // size. Its integer corner can differ slightly from the background's float
                    // radius, for example 60 px against 60.5 px.
                    o.setRoundRect(0, 0, v.width, v.height, dp(d, look.cornerDp).toFloat())
                }
            }
            (bar as? LinearLayout)?.gravity = Gravity.CENTER_VERTICAL

            icon?.run {
                setImageResource(look.iconRes)
                // A nonzero color puts a filled oval of iconCircleDp behind the icon, with
                // iconPadDp padding on every side. Otherwise iconSizeDp sets the size and any old
                // background is cleared.
                if (look.iconCircleColor != 0) {
                    // دائرة خلف الأيقونة + حشوة داخلية
                    val sz = dp(d, look.iconCircleDp)
                    val circ = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(look.iconCircleColor)
                    }
                    background = circ
                    setPadding(dp(d, look.iconPadDp), dp(d, look.iconPadDp), dp(d, look.iconPadDp), dp(d, look.iconPadDp))
                    val lp = (layoutParams ?: LinearLayout.LayoutParams(sz, sz)).apply {
                        width = sz; height = sz
                    }
                    layoutParams = lp
                } else {
                    // إزالة الخلفية وضبط حجم الأيقونة
                    background = null
                    val lp = layoutParams ?: LinearLayout.LayoutParams(dp(d, look.iconSizeDp), dp(d, look.iconSizeDp))
                    lp.width = dp(d, look.iconSizeDp); lp.height = dp(d, look.iconSizeDp)
                    layoutParams = lp
                }
            }
            title?.run {
                setTextColor(look.titleColor)
                textSize = look.titleSizeSp
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            sub?.run {
                setTextColor(look.subColor)
                textSize = look.subSizeSp
                maxLines = 1
                setSingleLine(true)
                ellipsize = TextUtils.TruncateAt.END
            }
            chevron?.run {
                // An arrowColor of 0 falls back to chevronColor, which is what every preset except
                // LOOK_CHOSEN gets.
                setTextColor(if (look.arrowColor != 0) look.arrowColor else look.chevronColor)
                textSize = look.arrowSizeSp
                // The chevron's text is replaced and its box made square only when a circle color
                // is set. Without one, its current text and size are left as they were.
                if (look.arrowCircleColor != 0) {
                    val sz = dp(d, look.arrowCircleDp)
                    text = "←"   // دائماً سهم لليسار
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    val circ = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(look.arrowCircleColor)
                    }
                    background = circ
                    val lp = (layoutParams ?: LinearLayout.LayoutParams(sz, sz)).apply {
                        width = sz; height = sz
                    }
                    layoutParams = lp
                }
            }
        } catch (e: Throwable) { /* best-effort */ }
    }
}
