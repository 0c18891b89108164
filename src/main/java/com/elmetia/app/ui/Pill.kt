/*
 * Shared helpers for pill-shaped labels. pill() builds a styled TextView that is clickable only
 * when given a handler. fitSingleLineShared() later shrinks a group of such views to one common
 * single-line text size. The fitting waits for layout because it needs real widths, and it runs
 * once, guarded by a flag that every view's layout listener shares.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.google.android.material.color.MaterialColors

/**
 * شرايح (Chips) مدوّرة موحّدة.
 *
 * @param selected حالة المحدد (إظهار لون مختلف).
 * @param onClick يجعلها قابلة للضغط إن مُرّر، وإلا تبقى كتسمية فقط.
 */
fun pill(
    ctx: Context,
    label: String,
    selected: Boolean = false,
    textSize: Float = 13f,
    onClick: (() -> Unit)? = null
): TextView {
    val d = ctx.resources.displayMetrics.density
    val onCol = MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF40534B.toInt())
    return TextView(ctx).apply {
        text = label
        this.textSize = textSize
        setTextColor(onCol)
        maxLines = 2
        gravity = Gravity.CENTER
        includeFontPadding = false
        setPadding((14 * d).toInt(), (10 * d).toInt(), (14 * d).toInt(), (10 * d).toInt())
        background = GradientDrawable().apply {
            cornerRadius = 20 * d
            setColor(if (selected) 0x33D4AF37 else 0x14FFFFFF)
            // The integer density is floored at 1 and then doubled for a selected pill; at density
            // 2.75 that gives a 4 px border when selected and 2 px otherwise, and at 0.75 it gives
            // 2 px and 1 px.
            setStroke((if (selected) 2 else 1) * d.toInt().coerceAtLeast(1),
                if (selected) 0xFFD4AF37.toInt() else 0x66D4AF37)
        }
        isClickable = onClick != null
        if (onClick != null) setOnClickListener { onClick() }
    }
}

/**
 * يجعل أي TextView(s) من نوع الـ pill ينفّذ سطرًا واحدًا مع
 * تقليل حجم الخط تلقائيًا ليدخل النص كاملًا دون نقط/حذف.
 *
 * يُحسب حجم الخط الأنسب مرة واحدة بعد تحديد العرض، ويُطبَّق
 * بالتساوي على جميع العناصر حتى يبقى الشكل موحّدًا.
 */
fun fitSingleLineShared(minSp: Float = 10f, vararg views: TextView?) {
    // Null entries are dropped; if none remain, nothing is changed and no listener is added.
    val list = views.filterNotNull()
    if (list.isEmpty()) return

    // إجبار كل عنصر على سطر واحد
    list.forEach { tv ->
        try {
            tv.maxLines = 1
            tv.isSingleLine = true
            tv.ellipsize = null
        } catch (_: Throwable) {
        }
    }

    // done is shared by all listeners, so once one successful fit sets the common size, later
    // calls return immediately.
    var done = false
    val fit: () -> Unit = fit@{
        try {
            if (done) return@fit
            val scaled = list[0].resources.displayMetrics.scaledDensity
            var minFound = Float.MAX_VALUE
            for (tv in list) {
                val avail = tv.width - tv.paddingStart - tv.paddingEnd
                // If any view has no usable width yet, the whole pass is abandoned and left for a
                // later layout.
                if (avail <= 0) { minFound = -1f; break }
                val text = tv.text?.toString() ?: ""
                val paint = TextPaint(tv.paint)
                var size = 14f
                paint.textSize = size * scaled
                // The size steps down 0.5 sp from 14 until the text fits or the size reaches
                // minSp; for example, with minSp 10 a long text stops at 10 even if it still
                // overflows.
                while (size > minSp && paint.measureText(text) > avail) {
                    size -= 0.5f
                    paint.textSize = size * scaled
                }
                if (size < minFound) minFound = size
            }
            // The smallest size across all views is applied to every view, so the group stays
            // uniform.
            if (minFound > 0 && scaled > 0f) {
                done = true
                list.forEach { tv -> tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, minFound) }
            }
        } catch (_: Throwable) {
        }
    }

    list.forEach { tv ->
        tv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, l: Int, t: Int, r: Int, b: Int,
                ol: Int, ot: Int, or: Int, ob: Int
            ) {
                if (v.width > 0) {
                    fit()
                    // Each listener removes itself only after a successful fit; views not yet laid
                    // out keep theirs until their next layout, where fit returns at once.
                    if (done) v.removeOnLayoutChangeListener(this)
                }
            }
        })
    }
}
