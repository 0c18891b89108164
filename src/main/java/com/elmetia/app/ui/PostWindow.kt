/*
 * Puts a post list inside a ScrollView and caps its height to the first ten posts when more exist,
 * showing a hint below it. attach must run first, because fit finds the ScrollView as the box's
 * parent and the hint by its tag in the ScrollView's parent. If the box was never wrapped, fit
 * returns early.
 */
package com.elmetia.app.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** نافذة المنشورات (10 ظاهرة في المرة) مع جرّ الشريط الجانبي (الحاوية الداخلية تُمرَّر داخل scroll). */
object PostWindow {
    const val MAX_VISIBLE = 10
    private const val HINT_TAG = "post_window_hint"
    /** أضف box داخل ScrollView (يُحتسب ارتفاعه لاحقاً)، تحته تلميح مخفي افتراضياً. */
    fun attach(parent: LinearLayout, box: LinearLayout, dp: (Float) -> Int) {
        try {
            val ctx = parent.context
            val sv = ScrollView(ctx).apply {
                isVerticalScrollBarEnabled = true
                isScrollbarFadingEnabled = false
                scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the scroll view starts out sized
                // to its content.
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            }
            box.layoutParams = LinearLayout.LayoutParams(-1, -2)
            sv.addView(box)
            val hint = TextView(ctx).apply {
                text = "هناك منشورات أخرى أدناه — اسحب الشريط الجانبي."
                textSize = 12f; alpha = 0.8f
                setPadding(dp(2f), dp(6f), 0, 0)
                visibility = View.GONE
                tag = HINT_TAG
            }
            parent.addView(sv); parent.addView(hint)
        } catch (_: Throwable) {}
    }
    /** يضبط الارتفاع: للـ10 الأولى مثبَّت، ويظهر التلميح إن زاد العدد؛ وإلا يُزال الثبات. */
    fun fit(box: LinearLayout) {
        try {
            val sv = box.parent as? ScrollView ?: return
            val scrollParent = sv.parent as? android.view.ViewGroup
            val hint = scrollParent?.findViewWithTag<TextView>(HINT_TAG)
            if (box.childCount <= MAX_VISIBLE) {
                sv.layoutParams = sv.layoutParams.apply { height = -2 }
                hint?.visibility = View.GONE
                sv.requestLayout(); return
            }
            // Posted so that child heights are read after layout. If they still sum to zero, the
            // height stays unchanged but the hint is still shown.
            sv.post {
                var contentH = 0
                // Sums only the first ten children; for example, ten posts of 300 px fix the
                // height at 3000 px.
                for (i in 0 until MAX_VISIBLE) contentH += box.getChildAt(i).height
                if (contentH > 0) {
                    sv.layoutParams = sv.layoutParams.apply { height = contentH }
                    sv.requestLayout()
                }
                hint?.visibility = View.VISIBLE
            }
        } catch (_: Throwable) {}
    }
}
