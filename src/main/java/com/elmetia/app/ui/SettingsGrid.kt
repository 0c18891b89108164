/*
 * Adds a navigation hub to the top of a host container at runtime. install puts a four-column
 * GridLayout and then a full-width account button at index 0 of the host, so the button ends up
 * above the grid and both sit above the existing children. tiles() pairs each label with an icon
 * and a launch action, and buildTile turns one Tile into a rounded card whose click runs that
 * action. Every activity launch is wrapped in runCatching, so a failed start is dropped instead of
 * crashing the caller.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.elmetia.app.R
import com.elmetia.app.quran.QuranActivity
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors

/**
 * More tab as an icon-grid hub. The grid is built **programmatically** and
 * inserted at the top of the given host container at runtime.
 */
object SettingsGrid {

    /**
     * One hub entry. The action receives the Context it should launch from, so the same Tile list
     * can be built without a Context.
     */
    private class Tile(val label: String, @DrawableRes val icon: Int, val action: (Context) -> Unit)

    /**
     * A new list is built on every call. List order is the order in which entries are defined;
     * openTab entries switch MainActivity tabs and the rest start standalone activities.
     */
    private fun tiles(): List<Tile> = listOf(
        Tile("\u0627\u0644\u0623\u0630\u0643\u0627\u0631", R.drawable.ic_nav_home) { openTab(it, R.id.nav_home) },
        Tile("\u0627\u0644\u0645\u0635\u062d\u0641", R.drawable.ic_nav_quran) {
            // runCatching swallows any exception from startActivity, such as an activity missing
            // from the manifest, so a tap that fails does nothing.
            runCatching { it.startActivity(Intent(it, QuranActivity::class.java)) }
        },
        Tile("\u0627\u0644\u0631\u0627\u062f\u064a\u0648", R.drawable.ic_nav_radio) { openTab(it, R.id.nav_radio) },
        Tile("\u0627\u0644\u0627\u0633\u062a\u0648\u062f\u064a\u0648", R.drawable.ic_nav_palette) { openTab(it, R.id.nav_studio) },
        Tile("\u0645\u0648\u0627\u0642\u064a\u062a \u0627\u0644\u0635\u0644\u0627\u0629", R.drawable.art_pack_mosque) {
            runCatching { it.startActivity(Intent(it, PrayerTimesActivity::class.java)) }
        },
        Tile("\u0627\u0644\u0641\u062c\u0631", R.drawable.ic_nav_alarm) {
            runCatching { it.startActivity(Intent(it, FajrCallActivity::class.java)) }
        },
        Tile("\u0627\u0644\u0625\u062d\u0635\u0627\u0626\u064a\u0629", R.drawable.ic_nav_star) {
            runCatching { it.startActivity(Intent(it, StatsHistoryActivity::class.java)) }
        },
        Tile("\u0639\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642", R.drawable.ic_nav_gear) {
            runCatching { it.startActivity(Intent(it, AboutActivity::class.java)) }
        },
        Tile("\u0627\u0644\u0623\u0630\u0648\u0646\u0627\u062a", R.drawable.ic_nav_alarm) {
            runCatching { it.startActivity(Intent(it, PermissionsActivity::class.java)) }
        },
        Tile("\u0627\u0644\u0645\u062d\u0638\u0648\u0631\u0648\u0646", R.drawable.ic_g_person) {
            runCatching { it.startActivity(Intent(it, BlockedActivity::class.java)) }
        },
        Tile("\u0642\u0648\u0627\u0646\u064a\u0646 \u0627\u0644\u0645\u062c\u062a\u0645\u0639", R.drawable.ic_g_adhkar) {
            runCatching { it.startActivity(Intent(it, CommunityRulesActivity::class.java)) }
        },
    )

    /**
     * Inserts the grid and the account button at the top of [host]. Never
     * throws; any failure is swallowed.
     */
    fun install(host: ViewGroup) {
        // If a step throws partway through, earlier changes stay in place: for example, the grid
        // can already be in the host when the button creation fails.
        runCatching {
            val ctx = host.context
            // The display density used by dp; at 2.75, the 6dp bottom padding becomes 16 pixels.
            val d = ctx.resources.displayMetrics.density
            val cols = 4

            val grid = GridLayout(ctx).apply {
                columnCount = cols
                rowCount = 3
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setPadding(0, 0, 0, dp(d, 6))
            }
            val pad = dp(d, 4)
            for (t in tiles()) grid.addView(buildTile(ctx, t, pad), GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f),
            ).apply { width = 0; setMargins(pad, pad, pad, pad) })
            // Index 0 puts the grid before everything already in the host.
            host.addView(grid, 0)

            // Account button: opens the profile when signed in, otherwise the
            // account screen. Full-width and placed above the grid.
            GlassButton(ctx).apply {
                text = "\u062d\u0633\u0627\u0628\u064a"
                textSize = 16f
                minHeight = dp(d, 48)
                // The signed-in check runs on each tap rather than at install time, so signing in
                // or out after install still picks the right screen.
                setOnClickListener {
                    val open = if (Avatar.isSignedIn(ctx)) ProfileActivity::class.java
                        else AccountActivity::class.java
                    runCatching { ctx.startActivity(Intent(ctx, open)) }
                }
                // Also inserted at index 0, which pushes the grid to index 1. Swapping the order
                // of the two addView calls would put the grid above the button.
                host.addView(this, 0, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    /** Navigate to a tab of MainActivity, reusing an existing instance if present. */
    private fun openTab(ctx: Context, tab: Int) {
        // The "tab" extra carries a menu item id such as R.id.nav_radio. With CLEAR_TOP plus
        // SINGLE_TOP, an existing MainActivity in the task has the activities above it finished
        // and receives this intent through onNewIntent instead of being recreated.
        val i = Intent(ctx, MainActivity::class.java)
            .putExtra("tab", tab)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        runCatching { ctx.startActivity(i) }
    }

    /**
     * Builds a white card with a 1dp outline. Inside is a vertical column with a 28dp icon over a
     * centred label of at most two lines. Clicking the card runs tile.action with the Context
     * passed here.
     */
    private fun buildTile(ctx: Context, tile: Tile, pad: Int): View {
        val d = ctx.resources.displayMetrics.density
        val card = MaterialCardView(ctx).apply {
            radius = dp(d, 16).toFloat()
            cardElevation = 0f
            strokeWidth = dp(d, 1)
            // MaterialColors.getColor throws when the theme does not define colorOutline. In that
            // case the card keeps its default stroke colour.
            runCatching { strokeColor = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOutline) }
            setCardBackgroundColor(Color.WHITE)
            isClickable = true
            isFocusable = true
            setOnClickListener { tile.action(ctx) }
        }
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(d, 4), dp(d, 10), dp(d, 4), dp(d, 10))
        }
        val icon = ImageView(ctx).apply {
            setImageResource(tile.icon)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val label = TextView(ctx).apply {
            text = tile.label
            textSize = 12f
            gravity = Gravity.CENTER
            maxLines = 2
            setTextColor(Ink.onSurface(ctx))
            setPadding(0, dp(d, 4), 0, 0)
        }
        col.addView(icon, LinearLayout.LayoutParams(dp(d, 28), dp(d, 28)))
        col.addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        card.addView(col, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return card
    }

    /**
     * Converts dp to pixels and truncates toward zero: 10dp at density 1.5 gives 15, and 28dp at
     * 2.75 gives 77.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()
}
