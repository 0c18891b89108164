/*
 * Shows an admin screen where one of several lists is fetched from UsersApi and rebuilt as rows of
 * text with action buttons. The stored admin key is read once in onCreate and passed to every
 * UsersApi call. Each load goes through runInBackground: the list is fetched on a worker thread
 * and then rendered on the UI thread. Each row action sends one change on its own thread, ignores
 * any failure and then reloads the same list. The shared LinearLayout is cleared and refilled on
 * every render, so only the most recently rendered list is visible.
 */
package com.elmetia.app.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.remote.UsersApi

/**
 * لوحة الإدارة: قائمة المشتركين (بحث + حذف + نقاط + آخر ظهور)، الشريط (موافقة/رفض)،
 * البلاغات (إنهاء)، وحذف منشورات البروفايل والقصص.
 *
 * تُغلق الشاشة إن لم يكن مفتاح الإدارة محفوظاً محلياً. طلبات الشبكة خارج الخيط الرئيسي دائماً.
 */
class AdminActivity : AppCompatActivity() {

    /**
     * Holds the admin key from AdminKey.load; onCreate sets it before any view or request exists.
     */
    private var key: String = ""
    private lateinit var list: LinearLayout
    private lateinit var status: TextView
    private lateinit var search: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When no key is stored, the activity finishes and onCreate returns before any view is
        // built, so the lateinit views are never set.
        key = AdminKey.load(this) ?: run { finish(); return }
        val ctx = this
        // Converts dp to whole pixels for this screen. For example, at density 2.0, dp(16f) gives
        // 32 and dp(38f) gives 76; the fraction is cut off, not rounded.
        fun dp(v: Float) = (v * resources.displayMetrics.density).toInt()
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
        }

        root.addView(TextView(ctx).apply {
            text = "لوحة الإدارة"; textSize = 20f; typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(8f))
        })

        // التبويبات
        val tabs = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Each tab has width 0 and weight 1, so the five tabs share the row's width equally. Every
        // tab except the last keeps a 4dp end margin.
        fun tab(label: String, action: () -> Unit) {
            tabs.addView(GlassButton(ctx).apply {
                text = label; textSize = 12.5f; isAllCaps = false
                includeFontPadding = false; gravity = Gravity.CENTER
                minHeight = dp(38f)
                layoutParams = LinearLayout.LayoutParams(0, dp(38f), 1f).apply { marginEnd = dp(4f) }
                setOnClickListener { action() }
            })
        }
        tab("المشتركين") { loadUsers(search.text.toString().trim()) }
        tab("الشريط") { loadBoard() }
        tab("البلاغات") { loadReports() }
        tab("المنشورات") { loadPposts() }
        tab("القصص") { loadStories() }

        root.addView(tabs)

        search = EditText(ctx).apply {
            hint = "ابحث بالاسم"; setSingleLine(true); textSize = 15f
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the search field fills the width and
        // takes its own height.
        root.addView(search, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6f) })

        status = TextView(ctx).apply { textSize = 13f; setPadding(0, dp(8f), 0, dp(8f)) }
        root.addView(status)

        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)

        // The whole column sits inside one ScrollView, so the header, tabs and list scroll
        // together.
        setContentView(ScrollView(ctx).apply { addView(root) })
        forceRtl(root)

        // The first load passes null as the query, while the tab passes the trimmed search text,
        // which may be an empty string.
        loadUsers(null)
    }

    // --- جلب البيانات خارج الخيط الرئيسي ثم عرضها على خيط الواجهة ---

    private fun <T> runInBackground(work: () -> T?, render: (T?) -> Unit) {
        // Set on the calling thread before the worker starts, so the loading text shows at once.
        // Render later replaces it with a count or an error message.
        status.text = "بنحمّل…"
        Thread {
            // An exception thrown by work is turned into null, so render treats it exactly like an
            // empty reply and shows the error message.
            val result = try { work() } catch (_: Throwable) { null }
            runOnUiThread {
                // Any error thrown while building rows is dropped, which can leave the list partly
                // filled. Loads are never cancelled, so when requests overlap, the one that
                // finishes last decides what is shown.
                try { render(result) } catch (_: Throwable) {}
            }
        }.start()
    }

    /**
     * Appends a row to the shared list without clearing it, so callers must call removeAllViews
     * first. The second line appears only when sub is not null, and the button row appears only
     * when actions is not empty.
     */
    private fun rowText(main: String, sub: String?, actions: List<Pair<String, () -> Unit>>) {
        val ctx = this
        val density = resources.displayMetrics.density
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (10 * density).toInt(), 0, (10 * density).toInt())
        }
        row.addView(TextView(ctx).apply { text = main; textSize = 14.5f })
        if (sub != null) row.addView(TextView(ctx).apply { text = sub; textSize = 12.5f })
        if (actions.isNotEmpty()) {
            val actRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for ((label, act) in actions) {
                actRow.addView(GlassButton(ctx).apply {
                    text = label; textSize = 12.5f; isAllCaps = false
                    includeFontPadding = false; gravity = Gravity.CENTER
                    // Action buttons are 36dp tall and as wide as their label, with 6dp between
                    // them.
                    val h = (36 * density).toInt()
                    minHeight = h
                    layoutParams = LinearLayout.LayoutParams(-2, h).apply { marginEnd = (6 * density).toInt() }
                    setOnClickListener { act() }
                })
            }
            row.addView(actRow)
        }
        list.addView(row)
    }

    // --- المشتركون ---

    private fun loadUsers(q: String?) {
        runInBackground({ UsersApi.adminUsers(key, q) }) { arr ->
            list.removeAllViews()
            if (arr == null) { status.text = "تعذّر جلب القائمة الآن."; return@runInBackground }
            // The count is the raw array length, so it includes entries that the loop below skips.
            status.text = "المشتركين: ${arr.length()}"
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val uid = UsersApi.clean(o.optString("id", ""))
                val name = UsersApi.clean(o.optString("name", "")) ?: "بدون اسم"
                val pts = o.optInt("points", 0)
                val ctry = UsersApi.clean(o.optString("country", "")) ?: "—"
                val seen = UsersApi.clean(o.optString("last_seen", "")) ?: "—"
                val main = "$name · $pts نقطة"
                val sub = "$ctry · آخر ظهور: $seen"
                val acts = mutableListOf<Pair<String, () -> Unit>>()
                // A user whose id is null after clean is still listed, but without a delete
                // button.
                if (uid != null) acts.add("حذف" to {
                    Thread {
                        try { UsersApi.adminDeleteUser(key, uid) } catch (_: Throwable) {}
                        // The list is reloaded even if the delete failed, using the search text at
                        // the time the reload runs.
                        runOnUiThread { loadUsers(search.text.toString().trim()) }
                    }.start()
                })
                rowText(main, sub, acts)
            }
        }
    }

    // --- الشريط ---

    private fun loadBoard() {
        runInBackground({ UsersApi.adminBoard(key) }) { arr ->
            list.removeAllViews()
            if (arr == null) { status.text = "تعذّر جلب الشريط الآن."; return@runInBackground }
            status.text = "الشريط: ${arr.length()}"
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // A board entry without a pid is skipped entirely because approve and reject need
                // it to address the entry.
                val pid = UsersApi.clean(o.optString("pid", "")) ?: continue
                val name = UsersApi.clean(o.optString("name", "")) ?: "مستخدم"
                val message = UsersApi.clean(o.optString("text", "")) ?: ""
                val st = UsersApi.clean(o.optString("status", "")) ?: ""
                rowText(message, "$name · $st", listOf(
                    "موافقة" to {
                        Thread {
                            try { UsersApi.adminBoardDecide(key, pid, "approve") } catch (_: Throwable) {}
                            runOnUiThread { loadBoard() }
                        }.start()
                    },
                    "رفض" to {
                        Thread {
                            try { UsersApi.adminBoardDecide(key, pid, "reject") } catch (_: Throwable) {}
                            runOnUiThread { loadBoard() }
                        }.start()
                    }
                ))
            }
        }
    }

    // --- البلاغات ---

    private fun loadReports() {
        runInBackground({ UsersApi.adminReports(key) }) { arr ->
            list.removeAllViews()
            if (arr == null) { status.text = "تعذّر جلب البلاغات الآن."; return@runInBackground }
            status.text = "البلاغات: ${arr.length()}"
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Reports without an rid are skipped, because the "done" action resolves a report
                // by that id.
                val rid = UsersApi.clean(o.optString("rid", "")) ?: continue
                val kind = UsersApi.clean(o.optString("kind", "")) ?: ""
                val reason = UsersApi.clean(o.optString("reason", "")) ?: ""
                val target = UsersApi.clean(o.optString("target", "")) ?: ""
                // The first line joins kind and reason with a separator. Either part may be empty,
                // for example "· spam".
                rowText("$kind · $reason", target, listOf(
                    "تم" to {
                        Thread {
                            try { UsersApi.adminReportResolve(key, rid) } catch (_: Throwable) {}
                            runOnUiThread { loadReports() }
                        }.start()
                    }
                ))
            }
        }
    }

    // --- منشورات البروفايل ---

    private fun loadPposts() {
        // Passes null as the second argument to adminPosts, so this tab never applies the search
        // text.
        runInBackground({ UsersApi.adminPosts(key, null) }) { arr ->
            list.removeAllViews()
            if (arr == null) { status.text = "تعذّر جلب المنشورات الآن."; return@runInBackground }
            status.text = "منشورات البروفايل: ${arr.length()}"
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val pid = UsersApi.clean(o.optString("pid", "")) ?: continue
                val name = UsersApi.clean(o.optString("name", "")) ?: "مستخدم"
                val message = UsersApi.clean(o.optString("text", "")) ?: ""
                rowText(message, name, listOf(
                    "حذف" to {
                        Thread {
                            try { UsersApi.adminDeletePost(key, pid) } catch (_: Throwable) {}
                            runOnUiThread { loadPposts() }
                        }.start()
                    }
                ))
            }
        }
    }

    // --- القصص ---

    private fun loadStories() {
        // Stories are listed by sid. The stories tab in onCreate calls this method.
        runInBackground({ UsersApi.adminStories(key) }) { arr ->
            list.removeAllViews()
            if (arr == null) { status.text = "تعذّر جلب القصص الآن."; return@runInBackground }
            status.text = "القصص: ${arr.length()}"
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val sid = UsersApi.clean(o.optString("sid", "")) ?: continue
                val name = UsersApi.clean(o.optString("name", "")) ?: "مستخدم"
                val message = UsersApi.clean(o.optString("text", "")) ?: ""
                val ct = UsersApi.clean(o.optString("ctitle", "")) ?: ""
                // The first line puts ctitle before the text. When a story has neither, the line
                // is just " · ".
                rowText("$ct · $message", name, listOf(
                    "حذف" to {
                        Thread {
                            try { UsersApi.adminDeleteStory(key, sid) } catch (_: Throwable) {}
                            runOnUiThread { loadStories() }
                        }.start()
                    }
                ))
            }
        }
    }
}
