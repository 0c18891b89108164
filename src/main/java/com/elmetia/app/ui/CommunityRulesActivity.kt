/*
 * Shows a scrollable, right-to-left list of community rules fetched over the network. onCreate
 * builds a heading, a status line and an empty container, then calls load. load fetches on a
 * background thread, flattens the response through parse and addText into a deduplicated list of
 * strings, and hands it to render on the UI thread. render clears the container before refilling
 * it, so repeated calls never stack rows.
 */
package com.elmetia.app.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.remote.UsersApi

import org.json.JSONArray
import org.json.JSONObject

class CommunityRulesActivity : AppCompatActivity() {
    /**
     * Both are assigned in onCreate before load starts, and the worker thread only reaches them
     * through render on the UI thread.
     */
    private lateinit var status: TextView
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { applyAppFont(this) }
        // Density turns the dp paddings into pixels through Int.dp, so 18 dp at density 2.0
        // becomes 36 px.
        val d = resources.displayMetrics.density
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(18.dp(d), 14.dp(d), 18.dp(d), 26.dp(d)) }
        root.addView(TextView(this).apply { text = "قوانين المجتمع"; textSize = 20f; typeface = Typeface.DEFAULT_BOLD })
        status = TextView(this).apply { textSize = 14f; setPadding(0, 10.dp(d), 0, 10.dp(d)) }
        root.addView(status)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(box)
        setContentView(ScrollView(this).apply { addView(root) })
        forceRtl(root)
        status.text = "بنجيب القوانين…"
        load()
    }

    private fun load() {
        Thread {
            // Any failure in the request or in reading its json becomes null, which parse turns
            // into an empty list, so the screen shows the empty-list status instead of crashing.
            val json = runCatching { UsersApi.rules(this).json }.getOrNull()
            val rules = parse(json)
            runOnUiThread {
                // The activity may have closed while the request ran, so the result is dropped
                // rather than touching its views.
                if (isFinishing || isDestroyed) return@runOnUiThread
                render(rules)
            }
        }.start()
    }

    // Rules may come as an array, an object with "text" and "items"/"rules", or newline-separated text.
    private fun parse(json: JSONObject?): List<String> {
        // "rules" is preferred over "community_rules", and with neither key, or no json at all,
        // the result is empty.
        val raw = json?.opt("rules") ?: json?.opt("community_rules") ?: return emptyList<String>()
        val out = ArrayList<String>()
        when (raw) {
            is JSONArray -> {
                for (i in 0 until raw.length()) {
                    when (val v = raw.opt(i)) {
                        is String -> addText(out, v)
                        is JSONObject -> addText(out, v.optString("text", "").ifBlank { v.optString("rule", "") })
                    }
                }
            }
            is JSONObject -> {
                addText(out, raw.optString("text", ""))
                // "items" is preferred, and "rules" is read only when "items" is missing or not an
                // array.
                val arr = raw.optJSONArray("items") ?: raw.optJSONArray("rules")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        when (val v = arr.opt(i)) {
                            is String -> addText(out, v)
                            is JSONObject -> addText(out, v.optString("text", "").ifBlank { v.optString("rule", "") })
                        }
                    }
                }
            }
            is String -> raw.split("\n").forEach { addText(out, it) }
        }
        return out
    }

    private fun addText(out: ArrayList<String>, value: String) {
        // Values that UsersApi.clean maps to null are dropped, and duplicates are checked after
        // cleaning, so two raw strings that clean to the same text give one rule.
        val clean = UsersApi.clean(value) ?: return
        if (!out.contains(clean)) out.add(clean)
    }

    private fun render(items: List<String>) {
        box.removeAllViews()
        if (items.isEmpty()) { status.text = "القوانين هتظهر هنا أول ما تتضاف."; return }
        status.text = "قبل ما تكتب أو تشارك، اقرأ القوانين دي."
        val d = resources.displayMetrics.density
        // Numbers follow list position starting at 1, so they count rules after dedup.
        items.forEachIndexed { index, text ->
            val no = index + 1
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 9.dp(d), 0, 9.dp(d))
            }
            row.addView(TextView(this).apply {
                this.text = "$no."
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFFD4AF37.toInt())
                setPadding(0, 0, 8.dp(d), 0)
            })
            row.addView(TextView(this).apply {
                this.text = text
                textSize = 15f
                // Width 0 with weight 1 lets the rule text fill the space beside its number and
                // wrap there.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            box.addView(row)
        }
    }

    /**
     * The product is truncated, so 9 dp at density 1.5 gives 13 px.
     */
    private fun Int.dp(d: Float) = (this * d).toInt()
}
