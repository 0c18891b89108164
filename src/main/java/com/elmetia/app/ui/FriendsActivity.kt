/*
 * Friends and friend requests, built from views in the style of BlockedActivity. load fetches the
 * incoming requests and the friends list on a background thread and render rebuilds both
 * sections: requests with accept and reject, friends with the public profile, sending points and
 * removal. The extra friends_mode = "requests" (from the friend-request notification) puts the
 * requests first; otherwise the friends come first.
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

class FriendsActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var box: LinearLayout
    /**
     * The user's point balance, written by load's background thread and handed to TransferPoints
     * when sending points; 0 when it cannot be read.
     */
    private var points = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A font failure is ignored so the screen still opens.
        try { applyAppFont(this) } catch (_: Throwable) {}
        val d = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(d, 16f), dp(d, 14f), dp(d, 16f), dp(d, 24f))
        }
        root.addView(TextView(this).apply { text = "أصدقائي"; textSize = 20f; typeface = Typeface.DEFAULT_BOLD })
        status = TextView(this).apply { textSize = 14f; setPadding(0, dp(d, 10f), 0, dp(d, 8f)) }
        root.addView(status)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(box)
        setContentView(ScrollView(this).apply { addView(root) })
        forceRtl(root)
        // Signed-out users get a message and no request is made.
        if (NeedSignIn.guard(this)) { status.text = "سجّل الدخول لترى أصدقاءك."; return }
        load()
    }

    private fun load() {
        status.text = "بنجيب القائمة…"
        Thread {
            // Each call is wrapped on its own, so one failure does not lose the other lists; null
            // means that list could not be read.
            val reqs = runCatching { UsersApi.friendRequests(this) }.getOrNull()
            val friends = runCatching { UsersApi.friends(this) }.getOrNull()
            points = runCatching { UsersApi.me(this)?.optInt("points", 0) }.getOrNull() ?: 0
            runOnUiThread {
                // The activity may have closed during the request; its views are then left alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                render(reqs, friends)
            }
        }.start()
    }

    private fun render(reqs: JSONArray?, friends: JSONArray?) {
        box.removeAllViews()
        // When both lists fail only the error is shown, with no sections; when just one fails the
        // status shows the error and that section says so itself.
        if (reqs == null && friends == null) { status.text = "تعذّر الوصول إلى السيرفر الآن. أعد المحاولة بعد قليل."; return }
        status.text = if (friends == null || reqs == null) "تعذّر الوصول إلى السيرفر الآن. أعد المحاولة بعد قليل."
            else "أصدقاؤك: ${friends.length()} · طلبات: ${reqs.length()}"
        // Set by the friend-request notification; with it the requests section goes above the
        // friends, otherwise below.
        val requestsFirst = intent.getStringExtra("friends_mode") == "requests"
        if (requestsFirst) requests(reqs)
        // Each friend row carries points and remove actions; after a transfer both lists reload.
        section("الأصدقاء", friends, "لا يوجد أصدقاء بعد.") { pub, name ->
            listOf("نقاط" to { TransferPoints.sendTo(this, points, pub, name) { load() } },
                "إزالة" to { confirmRemove(pub, name) })
        }
        if (!requestsFirst) requests(reqs)
    }

    private fun requests(reqs: JSONArray?) =
        section("طلبات الصداقة", reqs, "لا توجد طلبات.") { pub, _ ->
            listOf("قبول" to { respond(pub, true) }, "رفض" to { respond(pub, false) })
        }

    /** A titled list of people; each row opens the public profile and carries [actions]. */
    private fun section(title: String, arr: JSONArray?, empty: String,
                        actions: (String, String) -> List<Pair<String, () -> Unit>>) {
        val d = resources.displayMetrics.density
        box.addView(TextView(this).apply {
            text = title; textSize = 17f; typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(d, 14f), 0, dp(d, 4f))
        })
        // Child count right after the title: if no row is added below it, a placeholder follows.
        val before = box.childCount
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr?.optJSONObject(i) ?: continue
            // Entries whose pub fails UsersApi.clean are skipped, and a name that fails falls back
            // to the pub. With three entries, one of them with a rejected pub, two rows are drawn.
            val pub = UsersApi.clean(o.optString("pub", "")) ?: continue
            val name = UsersApi.clean(o.optString("name", "")) ?: pub
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(d, 8f), 0, dp(d, 8f))
            }
            row.addView(TextView(this).apply {
                text = name; textSize = 15f
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener {
                    // Tapping the name opens the public profile with the same pub and name.
                    startActivity(Intent(this@FriendsActivity, PublicProfileActivity::class.java)
                        .putExtra("pub", pub).putExtra("name", name))
                }
            })
            // Actions follow the name in list order, each as a tappable label.
            for ((label, run) in actions(pub, name)) row.addView(TextView(this).apply {
                text = label; textSize = 13.5f; setTextColor(0xFFB8912A.toInt())
                setPadding(dp(d, 10f), dp(d, 7f), dp(d, 10f), dp(d, 7f))
                setOnClickListener { run() }
            })
            box.addView(row)
        }
        // A list that failed to load says so instead of looking empty.
        if (box.childCount == before) box.addView(TextView(this).apply {
            // A null array means the request failed, so its empty state reads as the server error,
            // not as the empty text.
            text = if (arr == null) "تعذّر الوصول إلى السيرفر الآن. أعد المحاولة بعد قليل." else empty; textSize = 14f
        })
    }

    /**
     * Accepting or rejecting reloads both lists through act.
     */
    private fun respond(pub: String, accept: Boolean) = act({ UsersApi.friendRespond(this, pub, accept) },
        if (accept) "صرتم أصدقاء." else "اترفض الطلب.")

    private fun confirmRemove(pub: String, name: String) {
        MaterialAlertDialogBuilder(this).setMessage("تشيل «$name» من أصدقائك؟")
            .setPositiveButton("إزالة") { _, _ -> act({ UsersApi.friendRemove(this, pub) }, "اتشال من أصدقائك.") }
            .setNegativeButton("رجوع", null).show()
    }

    /** Runs a change, then says how it went and reloads both lists. */
    private fun act(call: () -> UsersApi.Reply, ok: String) {
        Thread {
            // An exception becomes null, which shows the generic server message; a reply that is
            // not ok shows its own message when it has one.
            val r = runCatching { call() }.getOrNull()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                Toast.makeText(this, if (r?.ok == true) ok
                    else r?.message ?: "تعذّر الوصول إلى السيرفر الآن. أعد المحاولة بعد قليل.", Toast.LENGTH_SHORT).show()
                // Reloads after every outcome, so the lists match the server.
                load()
            }
        }.start()
    }

    /**
     * Truncates: 14 dp at density 2.75 gives 38 px.
     */
    private fun dp(d: Float, p: Float) = (p * d).toInt()
}
