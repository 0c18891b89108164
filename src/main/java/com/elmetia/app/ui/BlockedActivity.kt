/*
 * Shows the user's block list, fetched through UsersApi, and lets them lift a block after
 * confirming. onCreate builds a scrolling column with a title, a status line and an empty row
 * container, then calls load. load fetches on a background thread and hands the array to render on
 * the UI thread. Each row's unblock action goes through confirmUnblock to unblock, and a
 * successful unblock calls load again so the list is rebuilt from the server.
 */
package com.elmetia.app.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.remote.UsersApi
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.json.JSONArray

/** «المحظورون» — قائمة المحظورين عندي + «إلغاء الحظر» بتأكيد. */
class BlockedActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var box: LinearLayout
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try { applyAppFont(this) } catch (ignored: Throwable) {}
        val d = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(d, 16f), dp(d, 14f), dp(d, 16f), dp(d, 24f))
        }
        root.addView(TextView(this).apply {
            text = "المحظورون"
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
        })
        status = TextView(this).apply {
            textSize = 14f
            setPadding(0, dp(d, 10f), 0, dp(d, 8f))
        }
        root.addView(status)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(box)

        setContentView(ScrollView(this).apply { addView(root) })
        forceRtl(root)
        load()
    }

    private fun load() {
        // Ignores calls while a fetch is in flight, so two loads cannot race to fill the same box;
        // the flag is cleared on the UI thread before render.
        if (loading) return
        loading = true
        status.text = "بنجيب القائمة…"
        Thread {
            // Any exception becomes null, which render reports as a server error instead of
            // crashing the thread.
            val arr = runCatching { UsersApi.blocks(this) }.getOrNull()
            runOnUiThread {
                loading = false
                // The fetch can outlive the screen, so views are left alone once it is finishing
                // or destroyed.
                if (isFinishing || isDestroyed) return@runOnUiThread
                render(arr)
            }
        }.start()
    }

    private fun render(arr: JSONArray?) {
        // Old rows are cleared first, so a reload does not append duplicates and a failed fetch
        // leaves the list empty.
        box.removeAllViews()
        if (arr == null) { status.text = "تعذّر الوصول إلى السيرفر الآن. أعد المحاولة بعد قليل."; return }
        if (arr.length() == 0) { status.text = "لا يوجد أحد محظور عندك."; return }
        status.text = "المحظورون عندك: ${arr.length()}"
        val d = resources.displayMetrics.density
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            // Entries may be objects or bare strings. For ["x"] the object is null and the string
            // itself is used. For an object the fallback is never reached, because optString gives
            // "" when pub is missing. An entry that clean rejects is skipped.
            val pub = UsersApi.clean(o?.optString("pub", "") ?: arr.optString(i, "")) ?: continue
            val name = (o?.let { UsersApi.clean(it.optString("name", "")) }) ?: pub
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(d, 10f), 0, dp(d, 10f))
            }
            val nm = TextView(this).apply {
                text = name; textSize = 15f
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // When no usable name came back, name equals pub, so only rows with a real name
                // open the public profile.
                if (pub != name) {
                    isClickable = true
                    setOnClickListener { try { startActivity(Intent(this@BlockedActivity, PublicProfileActivity::class.java).putExtra("pub", pub).putExtra("name", name)) } catch (ignored: Throwable) {} }
                }
            }
            row.addView(nm)
            row.addView(TextView(this).apply {
                text = "إلغاء الحظر"; textSize = 13.5f; setTextColor(0xFFB3261E.toInt())
                setPadding(dp(d, 12f), dp(d, 7f), dp(d, 12f), dp(d, 7f))
                isClickable = true
                setOnClickListener { confirmUnblock(pub, name) }
            })
            box.addView(row)
        }
    }

    private fun confirmUnblock(pub: String, name: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle("إلغاء الحظر")
            .setMessage("ترجع تشوف «$name» ومنشوراته، وهو كمان يشوفك؟")
            .setPositiveButton("إلغاء الحظر") { _, _ -> unblock(pub, name) }
            .setNegativeButton("رجوع", null)
            .show()
    }

    /**
     * Calls block with false to lift the block; a thrown error and a reply whose ok is not true
     * both end in the long error toast, which prefers the server's cleaned message.
     */
    private fun unblock(pub: String, name: String) {
        Thread {
            val rep = runCatching { UsersApi.block(this, pub, false) }.getOrNull()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (rep?.ok == true) {
                    Toast.makeText(this, "اتفك الحظر عن $name.", Toast.LENGTH_SHORT).show()
                    load()
                } else {
                    Toast.makeText(this, UsersApi.clean(rep?.message) ?: "تعذّر الوصول إلى السيرفر الآن. أعد المحاولة بعد قليل.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Truncates to whole pixels, e.g. 16dp at density 2.75 gives 44.
     */
    private fun dp(d: Float, p: Float) = (p * d).toInt()
}
