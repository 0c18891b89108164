/*
 * Adds a bottom navigation bar to any activity by moving its existing content view into a vertical
 * column and inflating the bar beneath it. attach is idempotent through the bar's id, and every
 * failure is swallowed so the screen stays as it was. Tapping a tab reopens MainActivity on the
 * chosen item, except the Quran item while already on QuranActivity.
 */
package com.elmetia.app.ui

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.elmetia.app.R
import com.elmetia.app.quran.QuranActivity
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * يضع الشريط السفلي الثابت أسفل الشاشة الحالية بدون ما نعيد تصميمها —
 * يعمل generic: يلفّ محتوى الشاشة الحالي بعمود كامل عرضه
 * ونضيف الشريط تحته. لو فشل لأي سبب يترك الشاشة كما هي.
 */
object BottomNavHelper {
    const val EXTRA_TAB = "tab"

    fun attach(activity: Activity) {
        var putBack: (() -> Unit)? = null
        try {
            val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
            // Relies on the inflated layout carrying this id, so a second attach on the same
            // screen returns here.
            if (content.findViewById<View>(R.id.bottom_nav_sub) != null) return // مضاف مسبقاً
            val original = content.getChildAt(0) ?: return
            val params = original.layoutParams
            content.removeView(original)
            putBack = { (original.parent as? ViewGroup)?.removeView(original); content.addView(original, 0, params) }

            val column = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }
            // Height 0 with weight 1 lets the original content take all the space left after the
            // bar is measured.
            column.addView(original, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            ))

            val nav = (LayoutInflater.from(activity)
                .inflate(R.layout.view_bottom_nav, column, false)) as BottomNavigationView
            try {
                // A null tint list draws the menu icons in their own colours.
                nav.itemIconTintList = null
            } catch (_: Throwable) {
            }
            try {
                // ما في تبويب محدّد على هذه الشاشة
                nav.menu.setGroupCheckable(0, false, true)
            } catch (_: Throwable) {
            }
            nav.setOnItemSelectedListener { item ->
                if (item.itemId == R.id.nav_quran && activity is QuranActivity) {
                    return@setOnItemSelectedListener true
                }
                // The Quran item also lands here when the current screen is not QuranActivity.
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward with the item
                // id in EXTRA_TAB, and this screen then finishes.
                val intent = Intent(activity, MainActivity::class.java)
                    .putExtra(EXTRA_TAB, item.itemId)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                try {
                    activity.startActivity(intent)
                    activity.finish()
                } catch (_: Throwable) {
                }
                true
            }
            // Full width, and only as tall as the bar needs.
            column.addView(nav, LinearLayout.LayoutParams(-1, -2))

            content.addView(column, ViewGroup.LayoutParams(-1, -1))
        } catch (_: Throwable) {
            // ما نكسر الشاشة أبداً: the original content goes back where it was.
            runCatching { putBack?.invoke() }
        }
    }
}
