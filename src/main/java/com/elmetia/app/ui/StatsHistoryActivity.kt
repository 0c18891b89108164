/*
 * Builds a scrolling, right-to-left page in code that lists monthly counts read from DailyStats,
 * with colors taken from the current theme. Each month returned by months() becomes a block
 * holding its name and two counts formatted by DailyStats.compact; when there are no months, a
 * single notice is shown instead. The base context is wrapped by Arabic.wrap, the app font is
 * applied before creation, and the chosen font is applied to the finished view tree.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.data.DailyStats
import com.elmetia.app.util.Arabic
import com.google.android.material.R

class StatsHistoryActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Arabic.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val av = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        // A single TypedValue is reused, so each data read must come right after its own
        // resolveAttribute call; the colors are read as raw values.
        val tv = TypedValue()
        theme.resolveAttribute(android.R.attr.colorBackground, tv, true)
        av.setBackgroundColor(tv.data)
        // This R is the Material library's, which is where colorOnSurface is resolved from.
        theme.resolveAttribute(R.attr.colorOnSurface, tv, true)
        val ink = tv.data
        theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, tv, true)
        val accent = tv.data
        val sv = ScrollView(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * density).toInt(), (20 * density).toInt(), (20 * density).toInt(), (24 * density).toInt())
        }
        content.addView(createTextView(this, "سجلّك الشهري", 22f, true, accent))
        content.addView(createTextView(this, "تُحفظ هذه الأعداد على هاتفك وحده، ولا يُرسل منها شيء. المشاركات هنا هي مرات فتح قائمة المشاركة.", 15f, false, ink).apply {
            setPadding(0, (6 * density).toInt(), 0, (14 * density).toInt())
        })

        val months = DailyStats(this).months()
        if (months.isEmpty()) {
            content.addView(createTextView(this, "لا توجد أعداد بعد. تبدأ الأعداد من أول ذكر تتمّه.", 17f, false, ink))
        }
        months.forEach { month ->
            content.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, (12 * density).toInt(), 0, (12 * density).toInt())
                addView(createTextView(this@StatsHistoryActivity, DailyStats.monthName(month.ym), 19f, true, ink))
                addView(createTextView(this@StatsHistoryActivity, "أذكار وأدعية أتممتها: ${DailyStats.compact(month.done)}", 17f, false, ink))
                addView(createTextView(this@StatsHistoryActivity, "مشاركات: ${DailyStats.compact(month.shared)}", 17f, false, ink))
            })
        }
        sv.addView(content)
        // A height of 0 with weight 1 lets the scroll view fill whatever vertical space is left in
        // av.
        av.addView(sv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(av)
        BottomNavHelper.attach(this)
        setTitle("سجلّك الشهري")
        // Called last so it reaches every text view added above.
        applyChosenFont(av)
    }

    /**
     * textSize takes sp; for bold, the current typeface is kept and only the style is added.
     */
    private fun createTextView(context: StatsHistoryActivity, value: String, size: Float, bold: Boolean, color: Int): TextView {
        return TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = Gravity.START
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    }
}
