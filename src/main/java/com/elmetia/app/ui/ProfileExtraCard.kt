/*
 * Builds a vertical card of four tappable text rows and later sets their text, visibility and
 * colour from profile values. build creates the views, attaches one callback per row and returns
 * them bundled in Built. fill takes that bundle and must be called after build. It may be called
 * again whenever the values change, since it sets every row's text and visibility each time. Until
 * the first fill, all four rows are visible with empty text.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The extended "data" card: age, gender, nationality, plus a guidance line telling the user
 * whether their data is complete.
 */
object ProfileExtraCard {

    /** The live views the host keeps references to so that [fill] can update them. */
    class Built(
        val box: LinearLayout,
        val ageRow: TextView,
        val genderRow: TextView,
        val natRow: TextView,
        val hint: TextView,
    )

    /** Build the card and wire each row's listener. [onAge]/[onGender]/[onNationality] fire when
     *  their row is tapped; [onMenu] fires when the `hint` row is tapped. */
    fun build(
        ctx: Context, ink: Int,
        onAge: () -> Unit, onGender: () -> Unit,
        onNationality: () -> Unit, onMenu: () -> Unit,
    ): Built {
        /**
         * Converts dp to pixels and truncates: at density 2.625, 6f gives 15.75 and so 15 px.
         */
        fun dp(v: Float) = (v * ctx.resources.displayMetrics.density).toInt()

        /**
         * Shared style for all four rows; fill later shrinks only the hint to 13sp.
         */
        fun row() = TextView(ctx).apply {
            textSize = 15.5f
            setTextColor(ink)
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(6f), 0, dp(6f))
        }

        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14f), dp(6f), dp(14f), dp(6f))
            // Forces right-to-left layout on the box whatever the device locale is.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = GradientDrawable().apply {
                // Computed inline rather than through dp, so the radius keeps its fraction: 16 ×
                // 2.625 = 42.0 px.
                cornerRadius = 16f * ctx.resources.displayMetrics.density
                setColor(0x22FFFFFF)
                // Stroke width truncates like dp: 1.2 × 2.625 = 3.15 gives 3 px.
                setStroke((1.2f * ctx.resources.displayMetrics.density).toInt(), 0x33D4AF37)
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val ageRow = row().apply { setOnClickListener { onAge() } }
        val genderRow = row().apply { setOnClickListener { onGender() } }
        val natRow = row().apply { setOnClickListener { onNationality() } }
        /**
         * The hint gets the menu callback, so it stays a tap target even when all three data rows
         * are hidden.
         */
        val hint = row().apply { setOnClickListener { onMenu() } }

        /**
         * Insertion order fixes the top-to-bottom order: age, gender, nationality, then hint.
         */
        box.addView(ageRow)
        box.addView(genderRow)
        box.addView(natRow)
        box.addView(hint)

        return Built(box, ageRow, genderRow, natRow, hint)
    }

    /** Fill the four rows from the given values; `hint` turns red (#B08D2E) and asks the user to
     *  complete their data when any of the three isn't set, or uses [softInk] with plain
     *  "tap any row to change it" guidance once all three are. */
    fun fill(b: Built, age: Int, gender: String, nationality: String, softInk: Int) {
        // Zero or negative age counts as unset; GONE removes the row, so it takes no space and
        // cannot be tapped.
        if (age > 0) {
            b.ageRow.text = "السن: $age سنة"
            b.ageRow.visibility = View.VISIBLE
        } else {
            b.ageRow.text = ""
            b.ageRow.visibility = View.GONE
        }

        // Matching is exact and case-sensitive: only "male" and "female" show a row, while "Male",
        // an empty string or anything else hides it.
        when (gender) {
            "male" -> {
                b.genderRow.text = "النوع: ذكر"
                b.genderRow.visibility = View.VISIBLE
            }
            "female" -> {
                b.genderRow.text = "النوع: أنثى"
                b.genderRow.visibility = View.VISIBLE
            }
            else -> {
                b.genderRow.text = ""
                b.genderRow.visibility = View.GONE
            }
        }

        // Blank means empty or whitespace only, so "  " hides the row just as "" does.
        if (nationality.isNotBlank()) {
            b.natRow.text = "البلد: $nationality"
            b.natRow.visibility = View.VISIBLE
        } else {
            b.natRow.text = ""
            b.natRow.visibility = View.GONE
        }

        // Call-to-action: all three set → normal hint; otherwise ask the user to complete them.
        val allSet = age > 0 && (gender == "male" || gender == "female") &&
                nationality.isNotBlank()
        // Set on every fill, overriding the 15.5 size that row() gave the hint.
        b.hint.textSize = 13f
        // allSet repeats the three row conditions, so the call-to-action shows exactly when at
        // least one data row is hidden; age 30, "male" and nationality "" give the call-to-action.
        if (!allSet) {
            b.hint.setTextColor(0xFFB08D2E.toInt())
            b.hint.text = "اضغط هنا تكمّل بياناتك"
        } else {
            b.hint.setTextColor(softInk)
            b.hint.text = "اضغط على أي سطر تعدّله"
        }
        // The hint is always made visible, whatever the values.
        b.hint.visibility = View.VISIBLE
    }

}
