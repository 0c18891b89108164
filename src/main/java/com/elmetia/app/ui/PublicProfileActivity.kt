/*
 * Shows a user's public profile from the launch extras, then refines it with server data fetched
 * on background threads and posted back with runOnUiThread. onCreate inflates the layout and runs
 * buildExtraViews, which fills the nullable view fields, before starting loadFromServer and
 * loadPosts, which write into those fields. Which actions appear depends on whether the pub extra
 * equals UsersApi.pubId: your own page gets inbox buttons with count badges that refresh on every
 * resume, while anyone else's page gets message, friend, block and report actions. Network calls
 * and most view work sit inside runCatching, so a failure leaves the screen as it was.
 */
package com.elmetia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.elmetia.app.databinding.ActivityPublicProfileBinding
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.util.Num
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class PublicProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPublicProfileBinding

    /**
     * These views are created in buildExtraViews and stay null if it returns early, so every
     * reader checks for null.
     */
    private var extraToday: android.widget.TextView? = null
    private var extraCode: android.widget.TextView? = null
    /**
     * Hidden on someone else's page by buildPeerActions, so sharing appears only on your own
     * profile.
     */
    private var extraShare: GlassButton? = null
    private var postsCol: android.widget.LinearLayout? = null
    /**
     * The badge dots are set only on your own page, through badgedButton's keep callback;
     * loadBadges treats a null dotMsg as "not my page" and does nothing.
     */
    private var dotMsg: android.widget.TextView? = null
    private var dotFriends: android.widget.TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPublicProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // one font through the whole screen
        applyChosenFont(binding.root)
        // open from the top
        try { binding.ppScroll.post { binding.ppScroll.scrollTo(0, 0) } } catch (t: Throwable) {}

        // Must run before loadPosts, which returns at once while postsCol is still null.
        buildExtraViews()
        binding.profileToolbar.setNavigationOnClickListener { finish() }

        // Any extra may be missing.
        val pub = clean(intent.getStringExtra(EXTRA_PUB))
        // Both server loads need the pub id; without it the screen shows only what the extras
        // carried.
        if (pub != null) { loadFromServer(pub); loadPosts(pub) }

        val name = clean(intent.getStringExtra(EXTRA_NAME))
        // With neither a name nor an id there is nothing to title the page, so the activity
        // closes.
        if (name == null && pub == null) { finish(); return }

        binding.ppName.text = name ?: pub

        // Show the ID under the name; long-press copies it.
        runCatching {
            // Without a pub extra there is no id to show, so a page opened by name alone has no
            // id line.
            val id = clean(intent.getStringExtra(EXTRA_PUB))
            val parent = binding.ppName.parent as? ViewGroup
            if (!id.isNullOrBlank() && parent != null) {
                val idView = TextView(this).apply {
                    text = "المعرّف: $id"
                    textSize = 12.5f
                    // captionInk keeps the theme text colour's RGB and forces alpha to 0x99; for
                    // example, 0xFF1B1B1B becomes 0x991B1B1B.
                    setTextColor(captionInk())
                    gravity = Gravity.CENTER
                    setTextIsSelectable(true)
                    setOnLongClickListener {
                        runCatching {
                            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("id", id))
                            Toast.makeText(this@PublicProfileActivity, "اتنسخ المعرّف.", Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                }
                val lp = binding.ppName.layoutParams
                // Inserted directly after the name view, using the name's layout params so it
                // lines up the same way.
                parent.addView(idView, parent.indexOfChild(binding.ppName) + 1, lp)
            }
        }

        // The default 0 hides the rank, while points default to -1, so a real score of 0 still
        // shows.
        val rank = intent.getIntExtra(EXTRA_RANK, 0)
        show(binding.ppRank, if (rank > 0) "الترتيب: $rank" else null)

        val points = intent.getIntExtra(EXTRA_POINTS, -1)
        show(binding.ppPoints, if (points >= 0) "${Num.ar(points)} نقطة" else null)

        // countryAr and dateAr returning null hide their lines through show().
        show(binding.ppCountry, UsersApi.countryAr(intent.getStringExtra(EXTRA_COUNTRY))?.let { "الدولة: $it" })

        show(binding.ppJoined, UsersApi.dateAr(intent.getStringExtra(EXTRA_JOINED))?.let { "معانا من: $it" })

        // Only the exact lowercase values match; anything else, including "Male", hides the line.
        show(binding.ppGender, when (clean(intent.getStringExtra(EXTRA_GENDER))) {
            "male" -> "النوع: ذكر"; "female" -> "النوع: أنثى"; else -> null
        })

        val dua = clean(intent.getStringExtra(EXTRA_DUA))
        if (dua == null) {
            binding.ppDuaCard.visibility = View.GONE
        } else {
            binding.ppDua.text = dua
            binding.ppDuaCard.visibility = View.VISIBLE
        }
    }

    /** Detail from the server, newest wins. Quiet if it's unreachable. */
    private fun loadFromServer(pub: String) {
        // If the call throws or returns null, the thread ends and the launch values stay on
        // screen.
        Thread {
            val data = runCatching { UsersApi.profile(pub) }.getOrNull() ?: return@Thread
            // A throw in any step below skips every later update in this block.
            runOnUiThread { runCatching {
            // The name changes only when the server sends a non-blank one, so the launch name is
            // otherwise kept.
            clean(data.optString("name", ""))?.let { binding.ppName.text = it }
            val pts = data.optInt("points", -1)
            // A missing points field leaves the launch value showing, whereas a missing rank,
            // country or date hides its line through show().
            if (pts >= 0) { binding.ppPoints.text = "${Num.ar(pts)} نقطة"; binding.ppPoints.visibility = View.VISIBLE }
            val r = data.optInt("rank", 0)
            show(binding.ppRank, if (r > 0) "الترتيب: $r" else null)
            show(binding.ppCountry, UsersApi.countryAr(data.optString("country", ""))?.let { "الدولة: $it" })
            show(binding.ppJoined, UsersApi.dateAr(data.optString("joined", ""))?.let { "معانا من: $it" })
            val st = data.optInt("streak", 0)
            show(binding.ppStreak, if (st > 0) "أيام متتابعة: $st" else null)
            show(binding.ppGender, when (clean(data.optString("gender", ""))) {
                "male" -> "النوع: ذكر"; "female" -> "النوع: أنثى"; else -> null })
            // today's nets
            val tod = data.optJSONObject("today")
            // A missing today object counts as zero for both values; earned 0 and spent 15 still
            // shows the line, and only 0 and 0 hides it.
            val tEarn = tod?.optInt("earned", 0) ?: 0
            val tSpent = tod?.optInt("spent", 0) ?: 0
            show(extraToday, if (tEarn > 0 || tSpent > 0) "كسبت اليوم: $tEarn · صرفت اليوم: $tSpent" else null)
            // bio and age, only when the server sends them
            runCatching {
                val col = binding.ppGender.parent as? ViewGroup
                if (col != null) {
                    val d = resources.displayMetrics.density
                    fun line(tag: String, t: String) {
                        // Looking the line up by tag lets repeated loads reuse the same view
                        // instead of stacking duplicates.
                        val tv = col.findViewWithTag<TextView>(tag) ?: TextView(this).apply {
                            this.tag = tag; textSize = 13.5f; alpha = 0.88f; gravity = Gravity.CENTER
                            setPadding(0, (6 * d).toInt(), 0, 0)
                        }
                        tv.text = t
                        // The view is added only on first use; later calls just update its text.
                        if (tv.parent == null) col.addView(tv)
                        tv.visibility = View.VISIBLE
                    }
                    clean(data.optString("bio", ""))?.let { line("pp_bio", it) }
                    val age = data.optInt("age", 0)
                    if (age > 0) line("pp_age", "السن: $age")
                }
            }
            // The server's dua replaces the launch one, and its absence hides the card even if the
            // extra had a dua.
            val dua = clean(data.optString("dua", ""))
            if (dua != null) { binding.ppDua.text = dua; binding.ppDuaCard.visibility = View.VISIBLE }
            else binding.ppDuaCard.visibility = View.GONE
            } }
        }.start()
    }

    /** A calm ink used for small secondary lines (friend ID, “this is your post”). */
    private fun captionInk(): Int =
        (themeColour(
            com.google.android.material.R.attr.colorOnBackground, 0xFF1B1B1B.toInt()) and 0x00FFFFFF) or 0x99000000.toInt()

    /** The parts under the card: today's nets, and your own code with a share. */
    private fun buildExtraViews() {
        runCatching {
            val card = binding.ppDuaCard
            // This return leaves buildExtraViews entirely, because runCatching's lambda is inline.
            // When the card's parent is not a LinearLayout, every extra field stays null.
            val col = card.parent as? LinearLayout ?: return
            val d = resources.displayMetrics.density
            fun dp(v: Float) = (v * d).toInt()
            val ink = themeColour(
                com.google.android.material.R.attr.colorOnBackground, 0xFF1B1B1B.toInt())
            // the profile's posts; only the owner may delete them
            postsCol = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(-1, -2) }
            // The child count before attach marks where the views attach appends begin.
            val postsAt = col.childCount
            val postsBox = postsCol!!
            // The next block assumes attach appends its views to the end of col.
            PostWindow.attach(col, postsBox, ::dp)
            // move what attach added to just below the dua card
            runCatching {
                // For example, if col has 5 children, the dua card sits at index 2 and attach
                // added two views at 5 and 6, those two are taken out and re-added at 3 and 4.
                val tail = (postsAt until col.childCount).map { col.getChildAt(it) }
                tail.forEach { col.removeView(it) }
                var at = col.indexOfChild(binding.ppDuaCard) + 1
                // If the card is not found, indexOfChild gives -1 and the insert point becomes 1
                // instead of 0.
                if (at <= 0) at = 1
                tail.forEach { col.addView(it, at); at++ }
            }
            // today's nets; shown only once loaded
            val todayTv = line(ink, d)
            // your own code, filled in by loadMyCode
            val codeTv = line(ink, d).apply {
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFFD4AF37.toInt())
            }
            // Under the card the order is then: the posts block, today's line, the code line and
            // the share button.
            col.addView(todayTv); col.addView(codeTv)
            val shareBtn = wideButton("شارك بروفايلي") { shareProfile() }
            col.addView(shareBtn)
            extraShare = shareBtn

            // actions for this profile
            buildPeerActions(col) { v -> dp(v) }

            // room below the last line
            col.setPadding(col.paddingLeft, col.paddingTop, col.paddingRight, dp(96f))
            // This applies only when the root is a ScrollView; otherwise the safe cast gives null
            // and nothing changes.
            runCatching { (binding.root as? ScrollView)?.clipToPadding = false }

            // Stored only after every view exists, so loadFromServer and loadMyCode see either
            // null or fully added views.
            extraToday = todayTv; extraCode = codeTv

            // report the profile
            val pub = clean(intent.getStringExtra(EXTRA_PUB))
            // Reuses the layout's own report view and restyles it to match the wide buttons.
            val reportQuiet = binding.ppReport.apply {
                text = "بلّغ عن الملف"
                textSize = 15f
                alpha = 1f
                gravity = Gravity.CENTER
                includeFontPadding = false
                minHeight = dp(48f)
                minimumHeight = dp(48f)
                setPadding(dp(14f), 0, dp(14f), 0)
                // a light wash and a ring, with a full 48dp touch height
                background = GradientDrawable().apply {
                    cornerRadius = 13.5f * d
                    setColor(0x14FFFFFF)
                    // At density 1.0, dp(1.2f) gives 1 px, which is raised to 2. The ring keeps
                    // the ink's RGB at alpha 0x66.
                    setStroke(dp(1.2f).coerceAtLeast(2),
                        (ink and 0xFFFFFF) or 0x66000000.toInt())
                }
                isClickable = true
                isFocusable = true
            }
            // Without an id there is nothing to report, so the view gets no click handler.
            if (pub != null) reportQuiet.setOnClickListener { reportProfile(pub) }
            // match the share button's height once it is laid out; retry a few times
            var tries = 0
            // shareBtn has no height until it is laid out, so this polls at most five extra times,
            // 60 ms apart, and then gives up, leaving the report view at its own height.
            fun matchSiblingHeight() {
                runCatching {
                    val btnH = shareBtn.height
                    if (btnH > 0) {
                        val lp = reportQuiet.layoutParams as? LinearLayout.LayoutParams
                        if (lp != null) { lp.height = btnH; reportQuiet.layoutParams = lp }
                    } else if (tries++ < 5) {
                        reportQuiet.postDelayed({ matchSiblingHeight() }, 60L)
                    }
                }
            }
            // The first attempt is posted so it runs after the current layout pass.
            reportQuiet.post { matchSiblingHeight() }
        }
    }

    /** A secondary line under the card, hidden until it has something to show. */
    private fun line(ink: Int, d: Float): TextView = TextView(this).apply {
        // Starts GONE so that an empty line takes no space until a loader fills it in.
        gravity = Gravity.CENTER; textSize = 13f; setTextColor(ink)
        visibility = View.GONE; setPadding(0, (6 * d).toInt(), 0, 0)
    }

    /** Actions for someone else's profile: message, friend request, block, report.
     *  On your own page, links to your messages, friends and profile editing instead. */
    private fun buildPeerActions(col: LinearLayout, dp: (Float) -> Int) {
        // Without a pub id no actions are built at all.
        val peer = clean(intent.getStringExtra(EXTRA_PUB)) ?: return
        val mine = UsersApi.pubId(this)
        // A null own id never matches, so a viewer who is not signed in always gets the
        // other-person actions.
        if (mine != null && mine == peer) {
            // Your own page: your inboxes instead of someone else's.
            runCatching { binding.ppMessage.visibility = View.GONE }
            col.addView(badgedButton("الرسايل",
                { startActivity(Intent(this, MessagesActivity::class.java)) },
                { dotMsg = it }))
            col.addView(badgedButton("أصدقائي",
                { startActivity(Intent(this, FriendsActivity::class.java)) },
                { dotFriends = it }))
            col.addView(wideButton("تعديل الملف الشخصي") {
                startActivity(Intent(this, ProfileEditActivity::class.java)
                    .putExtra("pe_name", binding.ppName.text?.toString() ?: ""))
            })
            // Called here because the dot fields have only just been assigned; onResume calls it
            // again.
            loadBadges()
            loadMyCode()
            return
        }
        // No share slot of your own here.
        extraShare?.visibility = View.GONE
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Four buttons of width 0 and weight 1 against a weightSum of 4 each take a quarter of
            // the row, less their 6dp end margins.
            weightSum = 4f
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12f) }
        }
        val h = dp(48f)
        fun act(label: String, last: Boolean = false, run: () -> Unit) {
            row.addView(GlassButton(this).apply {
                text = label; textSize = 15f; isAllCaps = false; includeFontPadding = false
                gravity = Gravity.CENTER; minHeight = h; setOnClickListener { run() }
                layoutParams = LinearLayout.LayoutParams(0, h, 1f).apply {
                    // The last button has no end margin, so the row ends flush.
                    marginEnd = if (last) 0 else dp(6f)
                }
            })
        }
        act("رسالة") { openThread(peer) }
        act("صديق") { askFriend(peer) }
        act("حظر") { confirmBlock(peer) }
        act("تبليغ", last = true) { reportProfile(peer) }
        col.addView(row)
        // The layout's own message button opens the thread too.
        runCatching {
            // The layout's message button is wired only on someone else's page; on your own page
            // it was hidden above.
            binding.ppMessage.setOnClickListener { openThread(peer) }
            binding.ppMessage.text = "أرسل رسالة"
            binding.ppMessage.minHeight = dp(48f)
            (binding.ppMessage.layoutParams as? LinearLayout.LayoutParams)?.height = -2
        }
    }

    private fun openThread(peer: String) {
        // Passes whatever name is showing, which may already be the server's name rather than the
        // extra.
        startActivity(Intent(this, ThreadActivity::class.java)
            .putExtra("peer_name", binding.ppName.text?.toString() ?: "")
            .putExtra("peer_id", peer))
    }

    private fun askFriend(peer: String) {
        // The request is sent only after confirmation, on a background thread, and a toast reports
        // the result.
        MaterialAlertDialogBuilder(this)
            .setTitle("طلب صداقة")
            .setMessage("الطلب بـ٥٠ نقطة، وتُخصم وقت الإرسال (وإن رُفض لا تعود).")
            .setPositiveButton("ابعت") { _, _ ->
                Thread {
                    val r = runCatching { UsersApi.friendRequest(this, peer) }.getOrNull()
                    runOnUiThread {
                        // A non-blank server message wins; otherwise the ok flag picks success or
                        // failure text. A null or failed result counts as failure.
                        val msg = r?.json?.let { UsersApi.clean(it.optString("message", "")) }
                            ?: if (r?.ok == true) "وصل الطلب." else "تعذّر إرسال الطلب الآن."
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                }.start()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun confirmBlock(peer: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle("حظر")
            .setMessage("لن يستطيع إرسال رسائل إليك ولا إضافتك، وستُزال الصداقة بينكما.")
            .setPositiveButton("احظر") { _, _ ->
                Thread {
                    // Any throw or null result counts as not blocked.
                    val ok = runCatching { UsersApi.block(this, peer) }.getOrNull()?.ok == true
                    runOnUiThread { Toast.makeText(this,
                        if (ok) "اتحظر." else "تعذّر حظره الآن، أعد المحاولة.",
                        Toast.LENGTH_SHORT).show() }
                }.start()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun reportProfile(peer: String) {
        val reasons = arrayOf("إساءة أو كلام وحش", "محتوى غير لائق", "بانتحال شخصية أحد")
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("بلّغ عن البروفايل").setItems(reasons) { _, idx ->
                Thread {
                    // The chosen reason's text is sent, not its index.
                    val r = runCatching { UsersApi.report(this, "profile", peer, reasons[idx]) }.getOrNull()
                    runOnUiThread {
                        // Registration matters only when the report failed: an unregistered user
                        // is sent to sign in rather than shown an error.
                        val signed = runCatching { UsersApi.isRegistered(this) }.getOrDefault(false)
                        val msg = com.elmetia.app.remote.UsersApi.clean(r?.message)
                        if (r?.ok == true) Toast.makeText(this,
                            "وصلنا البلاغ، جزاك الله خيرًا.", Toast.LENGTH_SHORT).show()
                        else if (!signed) com.elmetia.app.ui.NeedSignIn.ask(this)
                        else Toast.makeText(this, if (!msg.isNullOrBlank()) msg
                            else "لم يصل البلاغ إلى السيرفر. تحقّق من الاتصال وأعد المحاولة.",
                            Toast.LENGTH_LONG).show()
                    }
                }.start()
            }.setNegativeButton("إلغاء", null).show()
    }

    // ---- profile feed -------------------------------------------------------

    /** Load the profile's public posts from the server into the feed column. */
    private fun loadPosts(pub: String) {
        // Does nothing if buildExtraViews bailed out before creating the column.
        val col = postsCol ?: return
        // Computed on the UI thread before the fetch starts; only the owner gets the compose
        // button, caption and long-press delete.
        val isOwner = (UsersApi.pubId(this)?.let { it == pub } == true)
        Thread {
            val arr = runCatching { UsersApi.ppostsFor(this, pub) }.getOrNull()
            runOnUiThread { runCatching {
                // Clearing first makes every reload, after a post or a delete, replace the feed
                // instead of appending to it.
                col.removeAllViews()
                val d = resources.displayMetrics.density
                fun dpi(v: Int) = (v * d).toInt()
                if (isOwner) {
                    col.addView(wideButton("ذكّر بها") { composePost(pub) }.apply {
                        layoutParams = LinearLayout.LayoutParams(-1, -2)
                            .apply { topMargin = dpi(12) }
                    })
                }
                if (isOwner) col.addView(TextView(this).apply {
                        text = "منشور بيظهر في صفحتك الشخصية"
                        textSize = 12.5f
                        setTextColor(captionInk())
                        gravity = Gravity.CENTER
                        setPadding(0, dpi(6), 0, 0)
                    })
                // A null or empty list still calls fit, so the window resizes around the owner's
                // controls alone.
                if (arr == null || arr.length() == 0) {
                    PostWindow.fit(col)
                    return@runCatching }
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Posts whose text cleans to null are skipped entirely, image and actions
                    // included.
                    val txt = UsersApi.clean(o.optString("text", "")) ?: continue
                    val pid2 = UsersApi.clean(o.optString("pid", ""))
                    val card = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        Bubble.apply(this, Bubble.isDark(this@PublicProfileActivity))
                        layoutParams = LinearLayout.LayoutParams(-1, -2)
                            .apply { bottomMargin = dpi(12) }
                        // Delete needs both ownership and a post id; cards without a pid cannot be
                        // deleted.
                        if (isOwner && pid2 != null) {
                            isLongClickable = true
                            setOnLongClickListener {
                                MaterialAlertDialogBuilder(this@PublicProfileActivity)
                                    .setMessage("حذف هذا المنشور؟")
                                    .setPositiveButton("احذف") { _, _ ->
                                        Thread {
                                            // The feed reloads whether or not the delete
                                            // succeeded, so it shows the server's current list;
                                            // a failure also says why.
                                            val r = runCatching { UsersApi.deletePpost(this@PublicProfileActivity, pid2) }.getOrNull()
                                            runOnUiThread {
                                                if (r?.ok != true)
                                                    Toast.makeText(this@PublicProfileActivity, r?.message ?: "تعذّر الحذف الآن، أعد المحاولة.", Toast.LENGTH_SHORT).show()
                                                loadPosts(pub)
                                            }
                                        }.start()
                                    }
                                    .setNegativeButton("إلغاء", null)
                                    .show()
                                true
                            }
                        }
                    }
                    card.addView(TextView(this@PublicProfileActivity).apply {
                        text = txt; textSize = 14f
                    })
                    val imgUrl = UsersApi.clean(o.optString("img", ""))
                    if (imgUrl != null && imgUrl.isNotBlank()) {
                        val iv = ImageView(this@PublicProfileActivity).apply {
                            layoutParams = LinearLayout.LayoutParams(-1, dpi(150))
                                .apply { topMargin = dpi(6) }
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            setBackgroundColor(0x14000000)
                        }
                        card.addView(iv)
                        // The target width is the screen width minus 48dp.
                        PostImage.load(imgUrl, iv,
                            resources.displayMetrics.widthPixels - dpi(48))
                    }
                    // The post id may be null here; PostActions gets it as is, together with the
                    // listing's react count, the mine flag and the caller's reaction kind.
                    card.addView(PostActions.row(
                        this@PublicProfileActivity, pid2,
                        // the listing carries your reacts, so the action row
                        // opens already yours
                        o.optInt("reacts", -1),
                        o.optBoolean("mine", false), txt,
                        o.optString("my_kind", ""), o.optJSONObject("reacts_by")))
                    col.addView(card)
                }
                PostWindow.fit(col)
            } }
        }.start()
    }

    /**
     * The wide button fills the width and keeps a 48dp minimum height; callers may replace its
     * layout params, as loadPosts and badgedButton do.
     */
    private fun wideButton(label: String, onClick: () -> Unit): GlassButton {
        val d = resources.displayMetrics.density
        return GlassButton(this).apply {
            text = label; textSize = 15f; isAllCaps = false
            includeFontPadding = false; gravity = Gravity.CENTER
            // a full 48dp touch height
            minHeight = (48 * d).toInt()
            minimumHeight = (48 * d).toInt()
            layoutParams = LinearLayout.LayoutParams(-1, -2)
                .apply { topMargin = (8 * d).toInt() }
            setOnClickListener { onClick() }
        }
    }

    /** A wide button carrying a count badge at its top-corner, for the two
     *  private inboxes. The button inside keeps its full wide styling; the
     *  badge overlays it and stays hidden until there is something to read. */
    private fun badgedButton(label: String, onClick: () -> Unit,
                             keep: (android.widget.TextView) -> Unit): FrameLayout {
        val d = resources.displayMetrics.density
        val wrap = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = (8 * d).toInt() }
        }
        val b = wideButton(label, onClick).apply {
            // Inside the FrameLayout it needs FrameLayout params; the top margin moves to the
            // wrapper.
            layoutParams = FrameLayout.LayoutParams(-1, -2)
        }
        wrap.addView(b)
        val dot = android.widget.TextView(this).apply {
            textSize = 11f; setTextColor(android.graphics.Color.WHITE)
            gravity = Gravity.CENTER
            includeFontPadding = false
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                cornerRadius = 11f * d
                setColor(0xFFD32F2F.toInt())
            }
            // A 22dp square with an 11dp corner radius draws as a circle.
            val sz = (22 * d).toInt()
            layoutParams = FrameLayout.LayoutParams(sz, sz,
                Gravity.TOP or Gravity.END).apply {
                // The end margin reuses the top margin, so the dot sits 2dp in from the corner on
                // both sides.
                topMargin = (2 * d).toInt(); marginEnd = topMargin
            }
            visibility = View.GONE
        }
        wrap.addView(dot)
        // Hands the dot to the caller, which stores it in dotMsg or dotFriends for later badge
        // updates.
        keep(dot)
        return wrap
    }

    /**
     * Counts of zero or less hide the dot, and anything above nine shows as "9+"; for example, 12
     * becomes "9+" and 3 stays "3".
     */
    private fun setBadge(tv: android.widget.TextView?, n: Int) {
        if (tv == null) return
        runCatching {
            if (n <= 0) tv.visibility = View.GONE
            else { tv.text = if (n > 9) "9+" else n.toString(); tv.visibility = View.VISIBLE }
        }
    }

    private fun loadBadges() {
        // Skips on someone else's page, where no dots exist.
        if (dotMsg == null) return; Thread {
            var unread = 0; var reqs = 0
            // Unread counts from all threads are added together; entries without a count add 0.
            runCatching { UsersApi.threads(this)?.let { a ->
                for (i in 0 until a.length()) unread += a.optJSONObject(i)?.optInt("unread", 0) ?: 0
            } }
            // Each fetch fails on its own, so one failing leaves its count at 0 and its dot hidden
            // while the other still updates.
            runCatching { reqs = UsersApi.friendRequests(this)?.length() ?: 0 }
            runOnUiThread { setBadge(dotMsg, unread); setBadge(dotFriends, reqs) }
        }.start()
    }

    /**
     * Refreshes the counts when returning from the inboxes.
     */
    override fun onResume() { super.onResume(); loadBadges() }

    /** Post to your own profile wall, reusing the shared composer. */
    fun composePost(pub: String) {
        // A server error message takes precedence over the generic text, and the feed reloads only
        // after a successful post.
        com.elmetia.app.ui.PostComposer.show(this) { posted, err ->
            Toast.makeText(this, err ?: (if (posted) "اتنشر." else "تعذّر النشر الآن، أعد المحاولة."), Toast.LENGTH_SHORT).show()
            if (posted) loadPosts(pub)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to PostComposer after the default handling.
        com.elmetia.app.ui.PostComposer.onActivityResult(this, requestCode, resultCode, data)
    }


    /**
     * With resolveRefs true, a colour resource is read through ContextCompat and a plain colour is
     * taken from data; an unresolved attribute or any throw gives the fallback.
     */
    private fun themeColour(attr: Int, fallback: Int): Int = runCatching {
        val tv = TypedValue()
        if (theme.resolveAttribute(attr, tv, true))
            if (tv.resourceId != 0) ContextCompat.getColor(this, tv.resourceId) else tv.data
        else fallback
    }.getOrDefault(fallback)

    /** Opens the system share sheet with this profile's web link. */
    private fun shareProfile() {
        // No id means there is nothing to share, so the method returns silently.
        val pub = clean(intent.getStringExtra(EXTRA_PUB)) ?: return
        val link = "https://profiles.example/u/$pub"
        runCatching {
            val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_TEXT, link)
            }
            // runCatching swallows a failure to start the chooser.
            startActivity(android.content.Intent.createChooser(send, "شارك البروفايل"))
        }
    }

    /** Your own code, fetched from the server. */
    private fun loadMyCode() {
        Thread {
            val profile = runCatching { UsersApi.me(this) }.getOrNull() ?: return@Thread
            // When clean gives null the thread ends and extraCode stays hidden.
            val code = UsersApi.clean(profile.optString("code", "")) ?: return@Thread
            runOnUiThread {
                runCatching {
                    extraCode?.text = "المعرف: $code"
                    extraCode?.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * Trims and treats empty, "null" and "undefined" in any letter case as absent; for example, "
     * NULL " gives null and " Sara " gives "Sara".
     */
    private fun clean(raw: String?): String? = raw?.trim().orEmpty().let {
        if (it.isEmpty() || it.lowercase() == "null" || it.lowercase() == "undefined") null else it
    }

    /**
     * A null view is ignored, a null text hides the view, and any other text is set and shown.
     */
    private fun show(v: TextView?, text: String?) {
        if (v == null) return
        if (text == null) v.visibility = View.GONE else {
            v.text = text
            v.visibility = View.VISIBLE
        }
    }

    /**
     * Intent extra keys read in onCreate; pub is the only one that drives server loads and the
     * own-page check.
     */
    companion object {
        const val EXTRA_NAME = "name"
        const val EXTRA_RANK = "rank"
        const val EXTRA_POINTS = "points"
        const val EXTRA_COUNTRY = "country"
        const val EXTRA_JOINED = "joined"
        const val EXTRA_DUA = "dua"
        const val EXTRA_PUB = "pub"
        const val EXTRA_GENDER = "gender"
    }
}
