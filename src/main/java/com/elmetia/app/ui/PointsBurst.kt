/*
 * Shows a brief toast with the points gained when a new total rises above the last one stored in
 * private preferences; note does the comparison and calls show with the difference.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import android.widget.Toast

object PointsBurst {
    private const val PREF = "points_burst"
    private const val KEY = "last_points"

    /** يحفظ النقاط الجديدة ويعرض "+N" فقط إذا زادت عن القيمة المحفوظة سابقاً. */
    fun note(ctx: Context, newPoints: Int) {
        if (newPoints < 0) return
        try {
            val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            // A stored value of -1 means nothing has been saved yet, so the first call only
            // records a starting total; with 10 saved and 15 given, show receives 5.
            val prev = sp.getInt(KEY, -1)
            // The new total is saved before comparing, so a drop becomes the new starting total
            // with no toast.
            sp.edit().putInt(KEY, newPoints).apply()
            if (prev >= 0 && newPoints > prev) show(ctx, newPoints - prev)
        } catch (_: Throwable) {}
    }

    fun show(ctx: Context, delta: Int) {
        if (delta <= 0) return
        try {
            val tv = TextView(ctx).apply {
                text = "+$delta نقطة"
                textSize = 20f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFFD4AF37.toInt())
                setBackgroundColor(0xCC000000.toInt())
                setPadding(40, 24, 40, 24)
            }
            val t = Toast(ctx.applicationContext)
            t.view = tv
            t.duration = Toast.LENGTH_SHORT
            t.show()
        } catch (_: Throwable) {}
    }
}
