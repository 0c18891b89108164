/*
 * The Home tab. onViewCreated orders and styles fragment_home (HomeOrder, HomeLegibility,
 * GlassCards, CommunityBar, the day sky and the clock's rim and tint), fills what is local (the
 * adhkar cards, categories, tiles, missions and stats, search) and wires the buttons. onResume
 * starts the one-second clock tick and loads what comes from the server on background threads:
 * weather, the honour strip, top today, the online count, public posts, points and the daily quiz.
 * Every answer is applied on the UI thread only while the view still exists.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmetia.app.R
import com.elmetia.app.announce.Announcements
import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.DailyStats
import com.elmetia.app.data.Missions
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.FragmentHomeBinding
import com.elmetia.app.databinding.ItemCategoryTileBinding
import com.elmetia.app.prayer.NextPrayer
import com.elmetia.app.prayer.resolvePrayerTarget
import com.elmetia.app.remote.RemoteFlags
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.share.ShareHelper
import com.elmetia.app.util.Hijri
import com.google.android.material.color.MaterialColors
import java.util.Calendar
import java.util.Date

class HomeFragment : Fragment() {

    /**
     * The binding exists only between onCreateView and onDestroyView; b throws outside that
     * window, so callbacks that can run later check _b instead.
     */
    private var _b: FragmentHomeBinding? = null
    val b get() = _b!!

    /**
     * Main-thread handler that drives the one-second clock tick.
     */
    private val clock = Handler(Looper.getMainLooper())
    /**
     * The cached next prayer; showClock recomputes it only while it is null or once its time has
     * passed.
     */
    private var next: NextPrayer.Next? = null
    /**
     * The honour strip's current period; loadHonor reads it and the strip's period buttons change
     * it.
     */
    private var honorPeriod = "day"
    /**
     * Set while a quiz answer is being sent, so further taps are ignored until the reply arrives.
     */
    private var quizBusy = false
    /**
     * The last spoken text; when the search field holds exactly this text, the looser spoken
     * search is used.
     */
    private var spokenQuery: String? = null
    private var voiceResult: ((String) -> Unit)? = null

    /**
     * Registered as a property initializer because AndroidX requires registration before the
     * fragment is created. Only the first recognition result is used; a cancelled or empty result
     * returns early.
     */
    private val voiceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val text = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull() ?: return@registerForActivityResult
        spokenQuery = text
        voiceResult?.invoke(text)
    }

    /**
     * Reposts itself every second once posted; onPause removes it and onResume posts it again. The
     * _b check skips drawing when no view exists but keeps the loop going.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (_b != null) showClock()
            clock.postDelayed(this, 1000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentHomeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        val d = resources.displayMetrics.density
        applyChosenFont(view)
        HomeOrder.apply(b, d)
        HomeLegibility.apply(b, resources)
        // A failure in the glass styling is swallowed so the rest of the screen still builds.
        runCatching { GlassCards.applyHome(b.root) }
        DaySkyDrawable.applyTo(b.root)
        CommunityBar.apply(b.peoplePostsBar, b.peoplePostsIcon, b.peoplePostsTitle, b.peoplePostsSub, b.peoplePostsChevron)
        setUpClock(d)

        // Starts an activity, dropping any failure to launch.
        fun open(cls: Class<*>) = runCatching { startActivity(Intent(ctx, cls)) }
        // Null when hosted outside MainActivity; the favourites and studio buttons then do
        // nothing.
        val main = activity as? MainActivity
        b.btnPrayerTimes.setOnClickListener { open(PrayerTimesActivity::class.java) }
        b.btnFavorites.setOnClickListener { main?.openFavorites() }
        b.btnMakeCard.setOnClickListener { main?.openStudio() }
        b.btnSendCard.setOnClickListener { open(CardsActivity::class.java) }
        b.btnAccountHome.setOnClickListener { open(AccountActivity::class.java) }
        b.profilePill.setOnClickListener { open(ProfileActivity::class.java) }
        b.pointsCoin.setOnClickListener { open(PointsActivity::class.java) }
        b.peoplePostsBar.setOnClickListener { open(MessagesActivity::class.java) }
        b.cardMonth.setOnClickListener { open(StatsHistoryActivity::class.java) }
        b.linkAbout.setOnClickListener { open(AboutActivity::class.java) }
        b.btnCheckUpdateHome.setOnClickListener { com.elmetia.app.update.AppUpdate.checkAndOffer(requireActivity(), false) }
        b.followBanner.text = "تابعنا على صفحاتنا"
        // Remote flags can hide the follow banner and the card studio section.
        b.followBanner.visibility = if (RemoteFlags.isHidden("follow")) View.GONE else View.VISIBLE
        b.followBanner.setOnClickListener { open(FollowActivity::class.java) }
        b.copyrightLine.text = "© ${Calendar.getInstance().get(Calendar.YEAR)} ${getString(R.string.app_name)}"
        b.sectionCardsCard.visibility = if (RemoteFlags.isHidden("studio")) View.GONE else View.VISIBLE

        // Local content is filled once per view; server data loads in onResume.
        val repo = ContentRepository(ctx)
        fillAdhkar(repo)
        fillTiles()
        fillSearch(repo)
        fillNotices()
        applySignedInLook()
    }

    override fun onResume() {
        super.onResume()
        // Every resume restarts the tick and refreshes the local counters and the server data, so
        // returning to the tab shows fresh values.
        clock.post(tick)
        showLocal()
        loadRemote()
    }

    override fun onPause() {
        super.onPause()
        clock.removeCallbacks(tick)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }

    /** Shows the profile pill when signed in and the floating avatar button is closed, the
     *  account button when signed out, and the points coin while signed in. */
    fun applySignedInLook() {
        // Returns without effect when the view is gone.
        val bb = _b ?: return
        val signed = Avatar.isSignedIn(requireContext())
        bb.btnAccountHome.visibility = if (signed) View.GONE else View.VISIBLE
        bb.profilePill.visibility = if (signed && SettingsStore(requireContext()).avatarFabHidden) View.VISIBLE else View.GONE
        bb.pointsCoin.visibility = if (signed) View.VISIBLE else View.GONE
    }

    /** Arabic speech input; the first result goes to [onResult]. */
    fun startVoice(ctx: Context, onResult: (String) -> Unit) {
        // Kept so the result launcher can hand the spoken text to this caller.
        voiceResult = onResult
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "قل الذكر الذي تبحث عنه")
        // Launching throws when no app handles speech recognition; the user gets a toast instead.
        try { voiceLauncher.launch(i) } catch (_: Throwable) {
            Toast.makeText(ctx, "الإدخال الصوتي غير متاح على هذا الجهاز", Toast.LENGTH_SHORT).show()
        }
    }

    /** Sends the chosen option of today's quiz, unless it was answered ([flag]) or is being sent,
     *  then colours the [count] options in [layout] and writes the outcome in [label]. */
    fun onQuizOptionClick(
        index: Int, layout: LinearLayout, quiz: UsersApi.Quiz, flag: Boolean, context: Context,
        label: TextView, count: Int, density: Float, view: View?,
    ) {
        // flag is true when today's quiz was already answered.
        if (flag || quizBusy) return
        quizBusy = true
        label.text = "جارٍ إرسال إجابتك…"
        // The application context, not the passed one, is used on the worker thread.
        val app = context.applicationContext
        Thread {
            val ans = UsersApi.quizAnswer(app, quiz.qid, index)
            (view ?: layout).post {
                quizBusy = false
                // On failure quizBusy is cleared and the options stay clickable, so the user can
                // tap again.
                if (ans == null) { label.text = "تعذّر إرسال الإجابة، حاول مرة أخرى."; return@post }
                paintQuiz(layout, count, density, index, ans.correctIndex)
                // After an answer the options stop taking taps.
                for (i in 0 until count) layout.getChildAt(i)?.isClickable = false
                label.text = if (ans.correct) "إجابة صحيحة! +${ans.award} نقطة" else "إجابة غير صحيحة."
                // A returned balance is passed on to PointsBurst.
                ans.points?.let { PointsBurst.note(app, it) }
            }
        }.start()
    }

    private fun paintQuiz(layout: LinearLayout, count: Int, density: Float, chosen: Int?, correct: Int?) {
        for (i in 0 until count) {
            // correct is checked before chosen: with chosen 2 and correct 2, option 2 gets the
            // correct colour and the rest the neutral one; with chosen 1 and correct 3, option 1
            // gets the wrong colour and option 3 the correct one. A null for either matches no
            // index.
            val colour = when (i) {
                correct -> 0x5534A853
                chosen -> 0x55D93025
                else -> 0x14000000
            }
            layout.getChildAt(i)?.background = GradientDrawable().apply { cornerRadius = 12 * density; setColor(colour) }
        }
    }

    private fun showQuiz(q: UsersApi.Quiz?) {
        // A null quiz, which loadRemote passes when signed out, hides the card.
        if (q == null) { b.quizCard.visibility = View.GONE; return }
        b.quizCard.visibility = View.VISIBLE
        b.quizQuestion.text = q.q
        b.quizHint.text = if (q.answered) "أجبت عن سؤال اليوم." else "اختر إجابة واحدة."
        b.quizAward.text = if (q.award > 0) "الجائزة: ${q.award} نقطة" else ""
        b.quizResult.text = ""
        val ctx = requireContext()
        val d = resources.displayMetrics.density
        // The options box is found by its tag, or created once and inserted just before the hint,
        // so later calls reuse it instead of adding another.
        val box = b.quizCard.findViewWithTag<LinearLayout>("quiz_options") ?: LinearLayout(ctx).apply {
            tag = "quiz_options"; orientation = LinearLayout.VERTICAL
            val parent = b.quizHint.parent as ViewGroup
            parent.addView(this, parent.indexOfChild(b.quizHint))
        }
        box.removeAllViews()
        q.options.forEachIndexed { i, opt ->
            box.addView(TextView(ctx).apply {
                text = opt; textSize = 15f
                setPadding((12 * d).toInt(), (10 * d).toInt(), (12 * d).toInt(), (10 * d).toInt())
                // Each option carries its index; the listener gets q.answered as the
                // already-answered flag.
                setOnClickListener(HomeFragmentClickListener(i, box, q, q.answered, ctx, this@HomeFragment, b.quizResult, q.options.size, d))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (6 * d).toInt() })
        }
        // The correct option is marked only once the quiz is answered; before that only the chosen
        // one, if any, is coloured.
        paintQuiz(box, q.options.size, d, q.chosen, if (q.answered) q.correctIndex else null)
    }

    private fun setUpClock(d: Float) {
        b.nowTime.smooth = false
        // The digits and the ص/م mark share one ClockTimeRow, in the digits' place.
        val face = b.clockFace
        // The digits' index is taken before removal, so the new row goes back in their place.
        val at = face.indexOfChild(b.nowTime)
        face.removeView(b.nowTime); face.removeView(b.nowAmpm)
        b.nowAmpm.layoutParams = ViewGroup.LayoutParams(-2, -2)
        face.addView(ClockTimeRow(requireContext()).apply { addView(b.nowTime); addView(b.nowAmpm) },
            at, LinearLayout.LayoutParams(-1, -2))
        b.clockGlow.addView(ClockRimView(requireContext()), FrameLayout.LayoutParams(-1, -1))
        // Posted so the background is sampled after layout; the view may be gone by then, hence
        // the _b check. When cardColor returns null the card and labels keep their colours.
        b.root.post {
            val bb = _b ?: return@post
            ClockTint.cardColor(ClockTint.sampleBackground(bb.root), bb.nowTime.digitColor)?.let { card ->
                bb.cardClock.setCardBackgroundColor(card)
                listOf(bb.nowLabel, bb.nowAmpm, bb.clockDate, bb.hijriDate, bb.nextPrayerName, bb.nextPrayerCountdown)
                    .forEach { it.setTextColor(ClockTint.lighter(card)) }
            }
        }
    }

    private fun showClock() {
        val now = Calendar.getInstance()
        val h24 = now.get(Calendar.HOUR_OF_DAY)
        // Twelve-hour form: hour 0 shows 12 ص, hour 12 shows 12 م, hour 13 shows 1 م.
        val h12 = if (h24 % 12 == 0) 12 else h24 % 12
        // Locale.US keeps the digits Western whatever the app locale.
        b.nowTime.text = String.format(java.util.Locale.US, "%d:%02d", h12, now.get(Calendar.MINUTE))
        b.nowAmpm.text = if (h24 < 12) "ص" else "م"
        val days = arrayOf("الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت")
        val months = arrayOf("يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر")
        // DAY_OF_WEEK runs from 1 for Sunday, hence the minus one; MONTH is already zero-based.
        b.clockDate.text = "${days[now.get(Calendar.DAY_OF_WEEK) - 1]} ${now.get(Calendar.DAY_OF_MONTH)} ${months[now.get(Calendar.MONTH)]}"
        b.hijriDate.text = runCatching { Hijri.todayLabel() }.getOrDefault("")
        val nowD = Date()
        // Recomputed when there is no cached prayer or its time is not after now; a failure leaves
        // null, so the next tick tries again.
        if (next.let { it == null || !it.at.after(nowD) }) next = runCatching {
            val t = resolvePrayerTarget(requireContext(), SettingsStore(requireContext()))
            NextPrayer.compute(t.lat, t.lng, t.tz, t.method, nowD)
        }.getOrNull()
        val n = next
        b.nextPrayerName.text = if (n == null) "" else "الصلاة القادمة: ${n.name}"
        // The countdown is the gap in milliseconds from now to the prayer, formatted by
        // NextPrayer.format.
        b.nextPrayerCountdown.text = if (n == null) "" else "بعد ${NextPrayer.format(n.at.time - nowD.time)}"
    }

    /** The local counters: missions, today's stats and the continue card. */
    private fun showLocal() {
        val ctx = requireContext()
        val m = Missions(ctx)
        b.missionsBody.text = "أيام المهام المكتملة: ${m.daysDone()} من ${Missions.DAYS}\n" +
            "مجموعات التسبيح اليوم: ${m.tasbihToday()} • مشاركات البطاقات: ${m.cardShares()}"
        val stats = DailyStats(ctx)
        val t = stats.today()
        b.statAzkar.text = "أذكار\n${DailyStats.arabic(t.azkar)}"
        b.statDuas.text = "أدعية\n${DailyStats.arabic(t.duas)}"
        b.statStreak.text = "أيام متتالية\n${DailyStats.arabic(t.streak)}"
        b.statMonth.text = "هذا الشهر\n${DailyStats.arabic(stats.thisMonth().done)}"
        val st = SettingsStore(ctx)
        // The last read category, or the last listed one when none was read.
        val cat = st.lastReadCat.ifEmpty { st.lastListCat }
        val title = runCatching { ContentRepository(ctx).category(cat)?.title }.getOrNull()
        // The continue card hides when the category cannot be found.
        b.cardContinue.visibility = if (title == null) View.GONE else View.VISIBLE
        b.contSub.text = title ?: ""
        b.cardContinue.setOnClickListener {
            startActivity(Intent(ctx, CategoryActivity::class.java).putExtra(CategoryActivity.EXTRA_CAT_ID, cat))
        }
    }

    private fun loadRemote() {
        val app = requireContext().applicationContext
        val signed = UsersApi.isRegistered(app)
        // Sign-in state and the prayer location are read on the UI thread before the worker
        // starts.
        val target = runCatching { resolvePrayerTarget(app, SettingsStore(app)) }.getOrNull()
        Thread {
            // Weather needs the prayer location; without it weather stays null and showWeather
            // shows the diagnostic.
            val weather = target?.let { runCatching { UsersApi.weather(app, it.lat, it.lng, it.label) }.getOrNull() }
            val top = runCatching { UsersApi.topTodayFull() }.getOrNull()
            val online = runCatching { UsersApi.onlineCount() }.getOrNull()
            val posts = runCatching { UsersApi.publicMessages() }.getOrDefault(emptyList())
            // A missing points field reads as -1 and is not shown, so the coin keeps its previous
            // text; signed-out users skip the points and quiz calls.
            val points = if (signed) runCatching { UsersApi.me(app)?.optInt("points", -1) }.getOrNull() else null
            val quiz = if (signed) UsersApi.quizToday(app) else null
            // activity is null when the fragment is detached, and _b is null when its view is
            // gone; either way the results are dropped.
            activity?.runOnUiThread {
                if (_b == null) return@runOnUiThread
                showWeather(weather)
                b.topToday.visibility = if (top == null) View.GONE else View.VISIBLE
                b.topTodayName.text = top?.name ?: ""
                b.topTodayLine.text = top?.let { "${it.points} نقطة اليوم" } ?: ""
                b.topToday.setOnClickListener { top?.pub?.let { openProfile(it, top.name) } }
                b.onlineLine.visibility = if (online == null) View.GONE else View.VISIBLE
                b.onlineLine.text = "المتصلون الآن: ${online ?: 0}"
                b.peoplePostsSub.text = posts.firstOrNull() ?: "شارك الناس ذكرك ودعاءك"
                if (points != null && points >= 0) {
                    b.pointsCoinText.text = "$points نقطة"
                    PointsBurst.note(app, points)
                }
                showQuiz(quiz)
            }
        }.start()
        // The honour strip loads on its own thread.
        loadHonor()
    }

    private fun loadHonor() {
        // The period is captured before the thread starts, so the result is drawn with the period
        // that was requested.
        val period = honorPeriod
        Thread {
            val names = runCatching { UsersApi.honorFull(period) }.getOrDefault(emptyList())
            activity?.runOnUiThread {
                val bb = _b ?: return@runOnUiThread
                // Picking another period stores it and reloads the strip; tapping a name opens its
                // profile when it has a pub.
                HomeHonor.render(
                    bb.honorStrip, requireContext(), resources.displayMetrics.density,
                    MaterialColors.getColor(bb.root, com.google.android.material.R.attr.colorOnSurface),
                    MaterialColors.getColor(bb.root, com.google.android.material.R.attr.colorSurface),
                    period, names,
                    onPeriod = { honorPeriod = it; loadHonor() },
                    onName = { h -> h.pub?.let { openProfile(it, h.name) } },
                )
            }
        }.start()
    }

    /**
     * Launch failures are swallowed.
     */
    private fun openProfile(pub: String, name: String) = runCatching {
        startActivity(Intent(requireContext(), PublicProfileActivity::class.java)
            .putExtra(PublicProfileActivity.EXTRA_PUB, pub).putExtra(PublicProfileActivity.EXTRA_NAME, name))
    }

    private fun showWeather(w: UsersApi.WeatherNow?) {
        // Hourly cells are cleared first so repeated loads do not stack them.
        b.weatherHours.removeAllViews()
        // With no weather data the temperature shows a dash and the note shows
        // UsersApi.weatherDiag; the icon, city and description keep what they had.
        if (w == null) {
            b.weatherTemp.text = "—"
            b.weatherNote.text = UsersApi.weatherDiag
            return
        }
        b.weatherIcon.kind = w.desc
        b.weatherCity.text = w.city
        b.weatherTemp.text = "${w.t}°"
        b.weatherDesc.text = w.desc
        b.weatherMin.text = w.min?.let { "الصغرى $it°" } ?: ""
        // Outlook parts that are null are left out of the note.
        b.weatherNote.text = listOfNotNull(w.outlookKind, w.outlookWhen, w.outlookStrength).joinToString(" ")
        // Each hour gets an equal-width cell: width 0, weight 1.
        w.hours.forEach { h ->
            b.weatherHours.addView(TextView(requireContext()).apply {
                text = "${h.label}\n${h.temp}°"; gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** The big morning/evening/sleep/after-prayer cards, then the other categories as tiles. */
    private fun fillAdhkar(repo: ContentRepository) {
        val ctx = requireContext()
        // A failing repository read gives empty lists, so the cards and grid are simply empty.
        val cats = runCatching { repo.categories }.getOrDefault(emptyList())
        val items = runCatching { repo.items }.getOrDefault(emptyList())
        fun card(parent: ViewGroup, catId: String, title: String, desc: String, art: Int?) {
            val t = ItemCategoryTileBinding.inflate(layoutInflater, parent, false)
            CategoryStyle.apply(t.root, catId)
            art?.let { t.catArt.setImageResource(it) }
            t.catTitle.text = title
            t.catDesc.text = desc
            t.catCount.text = "${items.count { it.catId == catId }} ذكر"
            t.root.setOnClickListener {
                startActivity(Intent(ctx, CategoryActivity::class.java).putExtra(CategoryActivity.EXTRA_CAT_ID, catId))
            }
            // In a grid each card takes one weighted column with width 0, so the columns share the
            // width equally.
            if (parent is GridLayout) parent.addView(t.root, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0 })
            else parent.addView(t.root)
        }
        // Only the four fixed categories that exist in the repository are kept, which also keeps
        // cats.first below from throwing.
        val big = listOf(
            Big("أذكار الصباح", "morning", R.drawable.art_morning),
            Big("أذكار المساء", "evening", R.drawable.art_evening),
            Big("أذكار النوم", "sleep", R.drawable.art_sleep),
            Big("أذكار بعد الصلاة", "after_prayer", R.drawable.art_after_prayer),
        ).filter { bg -> cats.any { it.id == bg.catId } }
        b.adhkarCards.removeAllViews()
        big.forEach { card(b.adhkarCards, it.catId, it.title, cats.first { c -> c.id == it.catId }.desc, it.icon) }
        b.categoriesGrid.removeAllViews()
        // Every other category becomes a tile in the grid, with no art.
        cats.filter { c -> big.none { it.catId == c.id } }.forEach { card(b.categoriesGrid, it.id, it.title, it.desc, null) }
    }

    private fun fillTiles() {
        val ctx = requireContext()
        fun open(cls: Class<*>) { runCatching { startActivity(Intent(ctx, cls)) } }
        // takeUnless gives null for a tile whose remote flag hides it, and listOfNotNull drops it.
        // The radio tile switches the bottom navigation to the radio tab instead of starting an
        // activity.
        val tiles = listOfNotNull(
            Tile(R.drawable.ic_g_wird, "المسبحة") { open(TasbihActivity::class.java) }.takeUnless { RemoteFlags.isHidden("tasbih") },
            Tile(R.drawable.ic_g_mushaf, "المصحف") { open(com.elmetia.app.quran.QuranActivity::class.java) },
            Tile(R.drawable.ic_g_radio, "الإذاعة") {
                (activity as? MainActivity)?.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav)
                    ?.selectedItemId = R.id.nav_radio
            }.takeUnless { RemoteFlags.isHidden("radio") },
            Tile(R.drawable.ic_g_prayer, "مواقيت الصلاة") { open(PrayerTimesActivity::class.java) },
            Tile(R.drawable.ic_g_cards, "البطاقات") { open(CardsActivity::class.java) },
            Tile(R.drawable.ic_g_wallpapers, "الخلفيات") { open(WallpapersActivity::class.java) },
            Tile(R.drawable.ic_g_contact, "الرسائل") { open(MessagesActivity::class.java) },
            Tile(R.drawable.ic_g_about, "عن التطبيق") { open(AboutActivity::class.java) },
        )
        val d = resources.displayMetrics.density
        b.homeGrid.removeAllViews()
        // Rows of four: eight tiles give two full rows; with tasbih and radio hidden, six tiles
        // give a row of four and a row of two.
        tiles.chunked(4).forEach { rowTiles ->
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            rowTiles.forEach { t ->
                row.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(0, (8 * d).toInt(), 0, (8 * d).toInt())
                    addView(ImageView(ctx).apply { setImageResource(t.icon) }, LinearLayout.LayoutParams((44 * d).toInt(), (44 * d).toInt()))
                    addView(TextView(ctx).apply {
                        text = if (t.badge > 0) "${t.label} (${t.badge})" else t.label
                        gravity = Gravity.CENTER; textSize = 12f
                    })
                    setOnClickListener { t.tap() }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            // Empty weighted views pad a short row to four slots, so its tiles keep the same width
            // as in full rows.
            repeat(4 - rowTiles.size) { row.addView(View(ctx), LinearLayout.LayoutParams(0, 0, 1f)) }
            b.homeGrid.addView(row)
        }
    }

    /** Typed search runs on each change; a spoken query (from startVoice) uses the looser match. */
    private fun fillSearch(repo: ContentRepository) {
        val ctx = requireContext()
        b.searchResults.layoutManager = LinearLayoutManager(ctx)
        val titles = runCatching { repo.categories.associate { it.id to it.title } }.getOrDefault(emptyMap())
        // Runs on every change; an empty query hides both the results and the empty message.
        b.searchInput.doAfterTextChanged { e ->
            val q = e?.toString().orEmpty().trim()
            if (q.isEmpty()) {
                b.searchResults.visibility = View.GONE; b.emptySearch.visibility = View.GONE; return@doAfterTextChanged
            }
            // Text equal to the last spoken query uses searchSpoken, anything else uses search; a
            // failure counts as no results.
            val found = runCatching { if (q == spokenQuery) repo.searchSpoken(q) else repo.search(q) }.getOrDefault(emptyList())
            // A new adapter is set on each change. Tapping a result opens its detail screen by
            // item id; its share button shares the text.
            b.searchResults.adapter = DikrAdapter(found, titles, false,
                { startActivity(Intent(ctx, ItemDetailActivity::class.java).putExtra("item_id", it.id)) },
                { ShareHelper.shareText(ctx, it) })
            b.searchResults.visibility = if (found.isEmpty()) View.GONE else View.VISIBLE
            b.emptySearch.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
        }
        b.btnSearchMic.setOnClickListener { HomeFragmentVoiceTap(this).invoke() }
        b.btnSearchToggle.setOnClickListener {
            // With an empty field the toggle focuses it; otherwise it clears it, which hides the
            // results through the listener above.
            if (b.searchInput.text.isNullOrBlank()) b.searchInput.requestFocus() else b.searchInput.setText("")
        }
    }

    /** The in-app messages from the announcement board's cache. */
    private fun fillNotices() {
        val ctx = requireContext()
        b.noticeBox.removeAllViews()
        // A read failure shows no notices. A notice with a link opens it with a viewing app when
        // tapped.
        runCatching { Announcements.cachedInApp(ctx) }.getOrDefault(emptyList()).forEach { a ->
            b.noticeBox.addView(TextView(ctx).apply {
                text = "${a.title}\n${a.body}"
                setPadding(0, 8, 0, 8)
                a.link?.let { link -> setOnClickListener { runCatching { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))) } } }
            })
        }
    }
}
