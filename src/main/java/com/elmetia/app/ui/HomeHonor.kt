/*
 * Builds the honour tile inside a LinearLayout that the caller supplies. It clears the box, styles
 * it as a rounded bordered card, and adds a header with a bold title and two period tabs. With no
 * names it adds a one-line message and stops. Otherwise it shows the first entry as a pill, with
 * an optional avatar, the name and the points, inside a horizontal scroller. Every call rebuilds
 * the tile from scratch, so after onPeriod fires the caller re-renders with the new period and its
 * data.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetia.app.remote.UsersApi

object HomeHonor {

    /** Paint the honour tile for [period]. An empty list only adds a
     *  one-line nudge. Calls [onPeriod] when the user picks a different
     *  period and [onName] when a name that has a `pub` is tapped.
     *  [ink]/[surface] are the theme's on-surface colours. */
    fun render(
        box: LinearLayout,
        ctx: Context,
        d: Float,
        ink: Int,
        surface: Int,
        period: String,
        names: List<UsersApi.Honored>,
        onPeriod: (String) -> Unit = {},
        onName: (UsersApi.Honored) -> Unit = {},
    ) {
        // Clearing first means a repeated call replaces the tile instead of stacking new children
        // onto the old ones.
        box.removeAllViews()
        // Converts dp to pixels with the passed density and truncates the result; for example, d =
        // 2.75 turns 14 into 38.5 and then into 38.
        fun dp(v: Float) = (v * d).toInt()
        box.setPadding(dp(14f), dp(10f), dp(14f), dp(12f))
        box.background = GradientDrawable().apply {
            cornerRadius = d * 18f
            setColor(surface)
            setStroke(dp(1f), 0x33D4AF37)
        }

        val head = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(ShrinkTextView(ctx).apply {
                text = "الأكثر ذكرًا لله"
                textSize = 14f
                minSp = 10f; maxSp = 14f; maxLines = 1; setSingleLine(true); ellipsize = null
                gravity = android.view.Gravity.START
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(0xFFD4AF37.toInt())
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                // Start-anchor the tabs (RTL: the start edge is the right).
                layoutDirection = android.util.LayoutDirection.RTL
                // There are two fixed tabs. The tab whose key equals period is drawn filled with
                // an 0xD4AF37 stroke and the other is outlined, so a period other than "day" or
                // "week" leaves both tabs outlined.
                listOf("day" to "اليوم", "week" to "الأسبوع").forEach { (key, label) ->
                    val on = key == period
                    addView(TextView(ctx).apply {
                        text = label
                        textSize = 13f
                        setTextColor(if (on) 0xFF10201F.toInt() else ink)
                        setPadding(dp(13f), dp(5f), dp(13f), dp(5f))
                        background = GradientDrawable().apply {
                            cornerRadius = d * 14f
                            if (on) {
                                setColor(0xFFD4AF37.toInt()); setStroke(dp(1f), 0xFFD4AF37.toInt())
                            } else { setColor(Color.TRANSPARENT); setStroke(dp(1f), 0x55D4AF37) }
                        }
                        isClickable = true
                        // A tap on the tab that is already active does nothing, so onPeriod fires
                        // only when the period really changes.
                        setOnClickListener { if (key != period) onPeriod(key) }
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { marginStart = dp(6f) })
                }
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(6f) })
        }
        box.addView(head, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(4f) })

        if (names.isEmpty()) {
            box.addView(TextView(ctx).apply {
                // Only "day" gets the day-specific message; every other period, "week" included,
                // gets the second text.
                text = if (period == "day")
                    "لا يوجد ذكر اليوم بعد — كن أول واحد."
                else "اللوحة فارغة بعد — كن أول المشاركين."
                textSize = 13f
                setTextColor(ink)
                setPadding(0, dp(6f), 0, dp(2f))
            })
            // The box is made visible on both the empty path and the filled path, so a box that
            // was hidden shows once render has run.
            box.visibility = View.VISIBLE
            return
        }
        // Only the first entry is shown, as one compact line.
        val line = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        names.take(1).forEach { h ->
            val n = h.name
            val pts = h.points
            // The unit word depends on period: one word for "day" and another for every other
            // value.
            val ptsLabel = if (period == "day") "نقطة" else "يوم"
            // One compact row: avatar · name · points, in a pill. Rows with a
            // `pub` are tappable; without one the row is just a label.
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
                background = GradientDrawable().apply {
                    cornerRadius = d * 14f
                    setColor(0x22D4AF37)
                    setStroke(dp(1f), 0x55D4AF37)
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = dp(6f) }
                // A null, empty or blank pub leaves the row not clickable, so onName only ever
                // receives entries with a non-blank pub.
                if (!h.pub.isNullOrBlank()) {
                    isClickable = true
                    setOnClickListener { onName(h) }
                }
            }
            // The honoured name's avatar, when a photo is set.
            h.photo?.takeIf(String::isNotBlank)?.let { url ->
                val sz = dp(18f)
                val av = android.widget.ImageView(ctx).apply {
                    scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    layoutParams = LinearLayout.LayoutParams(sz, sz).apply { marginEnd = dp(6f) }
                }
                // The image view is added before the text, so it sits ahead of the name in the
                // row.
                row.addView(av)
                Avatar.remoteInto(url, av, sz)
            }
            row.addView(TextView(ctx).apply {
                // Points are appended only when they are positive. For example, pts = 5 gives
                // "name · 5 unit", while 0 or a negative value shows the bare name.
                text = if (pts > 0) "$n · $pts $ptsLabel" else n
                textSize = 13f
                setTextColor(ink)
            })
            line.addView(row)
        }
        // The line sits in a horizontal scroller with a scroll hint.
        val scroll = HorizontalScrollView(ctx).apply {
            // The built-in scroll bar is hidden; ScrollHint.attach is applied to this scroller
            // once it is in the box.
            isHorizontalScrollBarEnabled = false
            addView(line)
        }
        box.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        ScrollHint.attach(scroll)
        box.visibility = View.VISIBLE
    }
}
