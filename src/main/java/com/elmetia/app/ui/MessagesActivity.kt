/*
 * Shows the signed-in user's conversation list and keeps it fresh while the screen is in front.
 * onCreate inflates the layout and inserts a privacy note, a chat-background button and a
 * clear-all button above the list, then calls load(). onResume loads again and starts a repeating
 * poll through a main-thread Handler, and onPause stops it. load() either shows a sign-in prompt,
 * or fetches threads from UsersApi on a worker thread and rebuilds one tappable card per thread on
 * the UI thread. askClearAll() and the poll both refresh the screen through load().
 */
package com.elmetia.app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.databinding.ActivityMessagesBinding
import com.elmetia.app.remote.UsersApi

/**
 * قائمة المحادثات (زي رسائل واتساب): كل المحادثات، مع آخر رسالة وآخر وقت.
 * ضغطة على المحادثة تفتح ThreadActivity.
 */
class MessagesActivity : AppCompatActivity() {

    /**
     * Refresh interval for the open list. At 30000 ms, a screen that stays resumed is refetched
     * about twice a minute.
     */
    private companion object {
        /** قائمة المحادثات: استطلاع مريح متقطع طول ما الشاشة مفتوحة. */
        const val LIST_POLL_MS = 30000L
    }

    private lateinit var b: ActivityMessagesBinding
    // طلب تسجيل الدخول مرة واحدة كل زيارة لو مش مسجّل.
    private var signInAsked = false
    /**
     * The Handler is bound to the main looper, so pollRun and its calls to load() start on the UI
     * thread. load() then moves the network call to a worker thread.
     */
    private val tick = Handler(Looper.getMainLooper())
    /**
     * True only between onResume and onPause. pollRun reads it to decide whether to keep the chain
     * going.
     */
    private var polling = false
    /**
     * A self-rescheduling poll: each run reloads the list and posts itself again LIST_POLL_MS
     * later. onPause breaks the chain by clearing polling and removing the pending post.
     */
    private val pollRun = object : Runnable {
        override fun run() {
            // Ends the chain without reloading once polling has been switched off.
            if (!polling) return
            load()
            // Because onResume removes any earlier post before scheduling, only one chain is
            // pending at a time.
            tick.postDelayed(this, LIST_POLL_MS)
        }
    }

    /**
     * Builds the screen once: layout, font, RTL direction, the extra header views, then the first
     * load(). Each header insertion is wrapped separately, so a failure in one still leaves the
     * list and the other views usable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMessagesBinding.inflate(layoutInflater)
        setContentView(b.root)
        applyChosenFont(b.root)
        b.msgToolbar.setNavigationOnClickListener { finish() }
        // تأكيد اتجاه RTL في شاشة الرسائل.
        try { forceRtl(b.root) } catch (_: Throwable) {}

        // رسالة طمأنة عن الخصوصية فوق قائمة المحادثات.
        try {
            // The header views go into the list's own parent, so they appear only when the list
            // has a ViewGroup parent.
            val parent = b.msgList.parent as? android.view.ViewGroup
            if (parent != null) {
                val dp = resources.displayMetrics.density
                val note = android.widget.TextView(this).apply {
                    text = "الرسائل خاصة بينكم"
                    textSize = 12.5f
                    alpha = 0.6f
                    gravity = android.view.Gravity.CENTER
                    setPadding(0, (6 * dp).toInt(), 0, (8 * dp).toInt())
                }
                // Inserting at the list's current index places the note directly above the list.
                // The two buttons below use the same index, so the final top-to-bottom order is
                // note, background button, clear button, list. Example: with the list at index 1,
                // the note goes to 1 and pushes the list to 2; the background button then goes to
                // 2 and the list moves to 3.
                parent.addView(note, parent.indexOfChild(b.msgList),
                    android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        } catch (_: Throwable) {}

        // زر خلفية الرسايل: يفتح ChatBackground.menu بـ channel="all".
        try {
            val parent = b.msgList.parent as? android.view.ViewGroup
            if (parent != null) {
                val dp = resources.displayMetrics.density
                val bgBtn = android.widget.TextView(this).apply {
                    text = "خلفية الرسايل"
                    textSize = 13f
                    setTextColor(0xFF1E8A63.toInt())
                    gravity = android.view.Gravity.CENTER
                    setPadding(0, (4 * dp).toInt(), 0, (10 * dp).toInt())
                    isClickable = true
                    isFocusable = true
                    // Opens the background chooser for every conversation at once through the
                    // "all" channel. The chosen result comes back through onActivityResult.
                    setOnClickListener { ChatBackground.menu(this@MessagesActivity, "all") }
                }
                parent.addView(bgBtn, parent.indexOfChild(b.msgList),
                    android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        } catch (_: Throwable) {}

        // زر مسح كل رسايلي.
        try {
            val parent = b.msgList.parent as? android.view.ViewGroup
            if (parent != null) {
                val dp = resources.displayMetrics.density
                val clr = android.widget.TextView(this).apply {
                    text = "امسح كل رسايلي"
                    textSize = 13f
                    setTextColor(0xFF6B6B6B.toInt())
                    gravity = android.view.Gravity.CENTER
                    setPadding(0, (4 * dp).toInt(), 0, (10 * dp).toInt())
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { askClearAll() }
                }
                parent.addView(clr, parent.indexOfChild(b.msgList),
                    android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        } catch (_: Throwable) {}
        // First fill of the list. onResume, which follows onCreate, calls load() again.
        load()
    }

    /** تأكيد ثم مسح كل رسايلي من عندي بس. */
    private fun askClearAll() {
        // The clear request runs only after the user confirms; the cancel button just closes the
        // dialog.
        android.app.AlertDialog.Builder(this)
            .setTitle("امسح كل رسايلي")
            .setMessage("الرسايل هتختفي من عندك انت بس، ومحدش هيتأثر.")
            .setPositiveButton("امسح") { _, _ ->
                Thread {
                    // Any exception from the request becomes null. That case is reported the same
                    // way as a reply that is not ok.
                    val r = try { UsersApi.clearMsgs(this) } catch (_: Throwable) { null }
                    runOnUiThread {
                        // On success the list is rebuilt so the cleared conversations disappear.
                        // On failure the list stays as it was and a toast is shown.
                        if (r != null && r.ok) {
                            load()
                        } else {
                            android.widget.Toast.makeText(this, "حصلت مشكلة، جرّب تاني.",
                                android.widget.Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        // Every result is forwarded to ChatBackground.handleResult with an empty callback, so this
        // screen runs no extra step once the choice is handled.
        super.onActivityResult(requestCode, resultCode, data)
        // نتيجة اختيار الخلفية من ChatBackground.
        ChatBackground.handleResult(this, requestCode, resultCode, data) { }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return, so the list is current at once rather than after the first 30 s
        // poll.
        load()
        polling = true
        // Removing before posting keeps a single pending poll.
        tick.removeCallbacks(pollRun)
        tick.postDelayed(pollRun, LIST_POLL_MS)
    }

    override fun onPause() {
        // Clearing the flag and the queued run together stops polling while the screen is not in
        // front.
        polling = false
        tick.removeCallbacks(pollRun)
        super.onPause()
    }

    /**
     * Rebuilds msgList from scratch. If the user is not registered, it shows the sign-in text and
     * button synchronously and returns. Otherwise it fetches threads on a new thread and builds
     * the cards on the UI thread. It must be called on the UI thread, because it touches views
     * before starting the worker.
     */
    private fun load() {
        // Clearing first removes old cards while the request is in flight. It also means repeated
        // polls never stack up duplicate sign-in buttons.
        b.msgList.removeAllViews()
        if (!UsersApi.isRegistered(this)) {
            b.msgEmpty.visibility = View.VISIBLE
            b.msgEmpty.text = "يجب تسجيل الدخول لرؤية رسائلك."
            // signInAsked is an instance field, so the dialog appears once per activity instance.
            // Each poll still redraws the sign-in button.
            if (!signInAsked) { signInAsked = true; NeedSignIn.ask(this) }
            // زر تسجيل دخول يفتح شاشة الحساب.
            val dp = resources.displayMetrics.density
            b.msgList.addView(
                android.widget.TextView(this).apply {
                    text = "تسجيل الدخول"
                    textSize = 15f
                    gravity = android.view.Gravity.CENTER
                    setTextColor(0xFFFFFFFF.toInt())
                    background = android.graphics.drawable.GradientDrawable().apply {
                        cornerRadius = 13.5f * dp
                        setColor(0xFF127C68.toInt())
                    }
                    isClickable = true
                    setPadding(0, (14 * dp).toInt(), 0, (14 * dp).toInt())
                    setOnClickListener {
                        try { startActivity(android.content.Intent(this@MessagesActivity,
                            AccountActivity::class.java)) } catch (_: Throwable) {}
                    }
                }, android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
            return
        }
        // The network call stays off the main thread; only view changes go back through
        // runOnUiThread.
        Thread {
            // Here null means the call failed or threw. It is shown below as a server error, not
            // as an empty inbox.
            val arr = try { UsersApi.threads(this) } catch (_: Throwable) { null }
            runOnUiThread {
                try {
                    // فتح قائمة المحادثات = عرض الإشعارات → نظّف العدّاد والتنبيه.
                    try { com.elmetia.app.remind.MsgNotifyWorker.clear(this) } catch (_: Throwable) {}
                    // The list is cleared again on the UI thread. If two loads overlap, the reply
                    // that arrives last replaces the earlier cards instead of adding to them.
                    b.msgList.removeAllViews()
                    // There are two empty states: null shows the server-unreachable text, and a
                    // zero-length array shows the no-messages text.
                    if (arr == null || arr.length() == 0) {
                        b.msgEmpty.visibility = View.VISIBLE
                        b.msgEmpty.text = if (arr == null)
                            "تعذّر الوصول إلى السيرفر الآن. أعد المحاولة بعد قليل."
                        else "لا توجد رسائل بعد."
                        return@runOnUiThread
                    }
                    b.msgEmpty.visibility = View.GONE
                    val dp = resources.displayMetrics.density
                    for (i in 0 until arr.length()) {
                        // Entries that are not JSON objects, or whose cleaned pub is null, are
                        // skipped, since pub becomes the peer id passed to ThreadActivity. A null
                        // name falls back to a generic user label, and a null last text becomes an
                        // empty string.
                        val o = arr.optJSONObject(i) ?: continue
                        val pub = UsersApi.clean(o.optString("pub", "")) ?: continue
                        val name = UsersApi.clean(o.optString("name", "")) ?: "مستخدم"
                        val last = UsersApi.clean(o.optString("last_text", "")) ?: ""
                        // A missing unread field counts as 0, which hides the badge and keeps the
                        // name in normal style.
                        val unread = o.optInt("unread", 0)
                        // كارت المحادثة
                        val card = android.widget.LinearLayout(this).apply {
                            orientation = android.widget.LinearLayout.VERTICAL
                            setPadding(0, (12 * dp).toInt(), 0, (12 * dp).toInt())
                            // Each card captures its own entry's name and pub, so tapping it opens
                            // that thread.
                            setOnClickListener {
                                val intent = android.content.Intent(this@MessagesActivity,
                                    ThreadActivity::class.java)
                                intent.putExtra("peer_name", name)
                                intent.putExtra("peer_id", pub)
                                startActivity(intent)
                            }
                        }
                        // السطر العلوي: الاسم يمين + الوقت شمال (جنب بعض)
                        val topRow = android.widget.LinearLayout(this).apply {
                            orientation = android.widget.LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                        }
                        val nameTv = android.widget.TextView(this).apply {
                            text = name
                            textSize = 16f
                            setTypeface(android.graphics.Typeface.DEFAULT,
                                if (unread > 0) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                            // Zero width with weight 1 lets the name take all the space left over,
                            // which pushes the time label to the far end of the row.
                            layoutParams = android.widget.LinearLayout.LayoutParams(
                                0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        }
                        topRow.addView(nameTv)
                        // A missing or zero last_at gives an empty label, and then no time view is
                        // added.
                        val timeTxt = MsgTime.label(o.optLong("last_at", 0L))
                        if (timeTxt.isNotEmpty()) {
                            val timeTv = android.widget.TextView(this).apply {
                                text = timeTxt
                                textSize = 12f
                                alpha = 0.65f
                                setPadding((8 * dp).toInt(), 0, 0, 0)
                            }
                            topRow.addView(timeTv)
                        }
                        card.addView(topRow)
                        // شارة "X جديدة" تحت الاسم لو فيه رسايل لسه ماتقرأتش.
                        if (unread > 0) {
                            val badge = android.widget.TextView(this).apply {
                                // One unread message shows the bare word; more messages show the
                                // count first. For example, unread = 4 gives "4 جديدة".
                                text = if (unread == 1) "جديدة" else "$unread جديدة"
                                textSize = 11.5f
                                setTextColor(0xFFFFFFFF.toInt())
                                gravity = Gravity.CENTER
                                background = android.graphics.drawable.GradientDrawable().apply {
                                    cornerRadius = 9f * dp
                                    setColor(0xFF1E8A63.toInt())
                                }
                                setPadding((8 * dp).toInt(), (2 * dp).toInt(),
                                    (8 * dp).toInt(), (2 * dp).toInt())
                                layoutParams = android.widget.LinearLayout.LayoutParams(
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { topMargin = (3 * dp).toInt() }
                            }
                            card.addView(badge)
                        }
                        // نص آخر رسالة تحت الاسم.
                        if (last.isNotEmpty()) {
                            card.addView(android.widget.TextView(this).apply {
                                text = last
                                textSize = 13f
                                gravity = Gravity.START
                                setPadding(0, (3 * dp).toInt(), 0, 0)
                            })
                        }
                        // Cards are appended in array order, so the server's order is the display
                        // order.
                        b.msgList.addView(card)
                    }
                } catch (_: Throwable) {}
            }
        }.start()
    }
}
